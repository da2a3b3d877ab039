package ln.base_binding;

/**
 * Stand-in for the base library's listener on an {@link ObservableValue}.
 */
@FunctionalInterface
public interface ValueChangeListener<T> {

    void changed(ObservableValue<T> observable, T oldValue, T newValue);
}
