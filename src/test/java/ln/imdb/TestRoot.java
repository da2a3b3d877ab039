/*
 * A persistent test object with three fields: name, value and a reference to another object. The
 * fields are stored in plain fields, but the public getters and setters go through the current
 * transaction's change manager by index, so they only work inside a database access. The _ln_*
 * methods map indexes 0 to 2 onto the plain fields, and any other index throws.
 */
package ln.imdb;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * A persistent root for the tests, with the _ln_* members the Enhancer would generate: a name and
 * a value field and a reference to another object.
 */
public class TestRoot extends DefaultPersistentObject implements IMDBRoot {

    private String name;
    private int value;
    private Object other;

    public TestRoot(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public TestRoot(LogConstructorElement element) {
        super(element);
    }

    public TestRoot(InstanceConstructorElement element) {
        super(element);
    }

    public String getName() {
        return (String) get(0);
    }

    public void setName(String name) {
        set(0, name);
    }

    public int getValue() {
        // Unboxes the Integer that setValue stored, which always arrives boxed from an int.
        return (Integer) get(1);
    }

    public void setValue(int value) {
        set(1, value);
    }

    public Object getOther() {
        return get(2);
    }

    public void setOther(Object other) {
        set(2, other);
    }

    /**
     * The indexes match the _ln_ members below: 0 is name, 1 is value and 2 is other.
     */
    private Object get(int index) {
        Transaction transaction = Transaction.current();
        return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
    }

    /**
     * Writes through the change manager of the current transaction, so it needs a running access.
     */
    private void set(int index, Object value) {
        Transaction transaction = Transaction.current();
        _ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
    }

    @Override
    public int _ln_getFieldCount() {
        return 3;
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0: return name;
            case 1: return value;
            case 2: return other;
            // Indexes outside 0 to 2 throw, in line with the field count of 3.
            default: throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object fieldValue) {
        switch (index) {
            case 0: name = (String) fieldValue; return;
            // Unboxes on the way in, so a null value would throw here.
            case 1: value = (Integer) fieldValue; return;
            case 2: other = fieldValue; return;
            default: throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0: return "name";
            case 1: return "value";
            case 2: return "other";
            default: throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // No field is swapped out; each one is always held in memory.
        return false;
    }
}
