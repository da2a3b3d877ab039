package ln.base_binding.object;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_binding.ValueChangeListener;

/**
 * Stand-in for the base library's plain {@link ObjectProperty}: a stored value, always valid.
 */
public class SimpleObjectProperty<T> implements ObjectProperty<T> {

    private final List<ValueChangeListener<T>> listeners = new CopyOnWriteArrayList<>();
    private T value;

    public SimpleObjectProperty(T initialValue) {
        this.value = initialValue;
    }

    @Override
    public T get() {
        return value;
    }

    /**
     * Stores the value and calls each listener with (this, old, new), in the order they were
     * added.
     */
    @Override
    public void set(T newValue) {
        T oldValue = value;
        value = newValue;
        for (ValueChangeListener<T> listener : listeners) {
            listener.changed(this, oldValue, newValue);
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Object getValueAsObject() {
        return value;
    }

    @Override
    public void addChangeListener(ValueChangeListener<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ValueChangeListener<T> listener) {
        listeners.remove(listener);
    }
}
