package ln.base_data.exception;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

/**
 * Stand-in for the base library's LNCheckedException: a checked exception with a Data message.
 */
public class LNCheckedException extends Exception implements LNException {

    private final Data<?> message;

    /**
     * The message is Text.NIL.
     */
    public LNCheckedException() {
        this(Text.NIL, null);
    }

    public LNCheckedException(Data<?> message) {
        this(message, null);
    }

    public LNCheckedException(Data<?> message, Throwable cause) {
        super(null, cause);
        this.message = message;
    }

    @Override
    public Data<?> getMessageData() {
        return message;
    }

    /**
     * Returns getMessageData() formatted for display.
     */
    @Override
    public String getMessage() {
        return DisplayDataFormatContextManager.toDisplayString(getMessageData());
    }
}
