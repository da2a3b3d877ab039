package ln.base_binding.object;

import ln.base_binding.ObservableValue;

/**
 * Stand-in for the base library's observable holder of one object.
 */
public interface ObjectProperty<T> extends ObservableValue<T> {

    T get();

    /**
     * Replaces the value and tells the listeners (this, old, new).
     */
    void set(T value);
}
