package ln.base_binding;

/**
 * Stand-in for the base library's value that tells listeners when it changes.
 */
public interface ObservableValue<T> {

    /**
     * Whether the value is current, i.e. needs no recomputation.
     */
    boolean isValid();

    /**
     * Returns the value, computing it first if it is not valid.
     */
    Object getValueAsObject();

    void addChangeListener(ValueChangeListener<T> listener);

    void removeChangeListener(ValueChangeListener<T> listener);
}
