/*
 * Defines the root object of the base module: a persistent object whose single field, at index 0,
 * holds the PersistentArrayList of books. getBooks reads that field through the current
 * transaction's change manager, as Book's getters do. The _ln_* methods give the database raw
 * access to the same index. As a BaseIMDBRoot it reports no further modules and hands out the
 * default class loader delegate.
 */
package ln.imdb.example;

import java.util.Collection;
import java.util.List;

import ln.base_data.num.Int32;
import ln.imdb.BaseIMDBRoot;
import ln.imdb.ClassLoaderDelegate;
import ln.imdb.ModuleIMDBInformation;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.txn.Transaction;

/**
 * The root of the base module: a list of books. The base module's root also tells which further
 * modules the database has; this example has none.
 */
public class Library extends DefaultPersistentObject implements BaseIMDBRoot {

    private PersistentArrayList<Book> books;

    public Library() {
        // Only the constructor for a new database creates the list; the loading constructor leaves
        // the field to super(element).
        books = new PersistentArrayList<>();
    }

    /**
     * Used by the database when it loads the library from its files.
     */
    public Library(LogConstructorElement element) {
        super(element);
    }

    @SuppressWarnings("unchecked")
    public List<Book> getBooks() {
        Transaction transaction = Transaction.current();
        return (List<Book>) _ln_getChangeManager(transaction).getFieldValue(this, 0, transaction);
    }

    @Override
    public Collection<ModuleIMDBInformation> getModuleInformations(boolean userSorting) {
        return List.of();
    }

    @Override
    public ModuleIMDBInformation getModuleInformation(Int32 id) {
        // Returns null for every id, which matches the empty collection above.
        return null;
    }

    @Override
    public ClassLoaderDelegate createClassLoaderDelegate(Int32 id) {
        // The module asks its base root for a delegate only for ids at or above
        // FIRST_EXTERNAL_MODULE_ID; this root answers DEFAULT for all of them.
        return ClassLoaderDelegate.DEFAULT;
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object _ln_getFieldValue(int index) {
        if (index == 0) {
            return books;
        }
        throw new IllegalStateException("unknown field index: " + index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        if (index == 0) {
            books = (PersistentArrayList<Book>) value;
            return;
        }
        throw new IllegalStateException("unknown field index: " + index);
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index == 0) {
            return "books";
        }
        throw new IllegalStateException("unknown field index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        return false;
    }
}
