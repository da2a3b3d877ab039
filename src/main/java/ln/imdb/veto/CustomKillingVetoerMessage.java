package ln.imdb.veto;

import org.jetbrains.annotations.Nullable;

/**
 * interface for custom message when deletion is vetoed
 */
public interface CustomKillingVetoerMessage {

    /**
     * creates a custom message while killing vetoing
     * @param recursiveObj the object, for which an vetoer message is needed
     * @return message for this object
     */
    @Nullable
    public String getCustomKillingVetoerString(KillingVetoable recursiveObj);

}
