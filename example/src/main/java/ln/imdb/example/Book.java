/*
 * Defines a persistent object with two fields, title at index 0 and year at index 1. The getters
 * never read the fields directly. They ask the current transaction's change manager for the value
 * at an index. The database uses the _ln_* methods to read, write and name the raw fields by those
 * same indices, so every switch and getter must agree on them.
 */
package ln.imdb.example;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * A persistent book. The Enhancer would add the _ln_* members; here they are written by hand,
 * and the getters go through the change manager, which serves each transaction its revision.
 */
public class Book extends DefaultPersistentObject {

    private String title;
    private int year;

    public Book(String title, int year) {
        this.title = title;
        this.year = year;
    }

    /**
     * Used by the database when it loads the book from its files.
     */
    public Book(LogConstructorElement element) {
        super(element);
    }

    public String getTitle() {
        return (String) get(0);
    }

    public int getYear() {
        // The change manager hands back the boxed Integer that _ln_getFieldValue produced; the
        // cast unboxes it.
        return (Integer) get(1);
    }

    /**
     * Both getters funnel through here, passing the field index and the thread's current
     * transaction to the change manager rather than touching the field.
     */
    private Object get(int index) {
        Transaction transaction = Transaction.current();
        return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
    }

    @Override
    public int _ln_getFieldCount() {
        return 2;
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0: return title;
            case 1: return year;
            default: throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0: title = (String) value; return;
            case 1: year = (Integer) value; return;
            default: throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0: return "title";
            case 1: return "year";
            default: throw new IllegalStateException("unknown field index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        return false;
    }
}
