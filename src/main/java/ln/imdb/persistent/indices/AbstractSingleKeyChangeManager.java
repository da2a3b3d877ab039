package ln.imdb.persistent.indices;

import java.io.IOException;

import ln.imdb.persistent.ChangeManager;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.WriteLogHandler;

/**
 * Full-state logs start with the comparator identifier. apply reads it back at the same
 * position and sets the comparator before the subclass part runs. Delta logs carry no
 * identifier.
 */
abstract class AbstractSingleKeyChangeManager<K, V, T extends AbstractSingleKeyIndex<K, V>> implements ChangeManager<T> {
    @Override
    public final void fillLog(T index, WriteLogHandler handler, boolean delta) throws IOException {
        try {
            if (!delta) {
                handler.writeString(index.getComparator().getFieldName());
            }
        } catch (IOException exc) {
            throw unwrapIOException(exc);
        }
        doFillLog(index, handler, delta);
    }

    @Override
    public final void apply(T index, ReadLogHandler handler, boolean delta) throws IOException {
        if (!delta) {
            index.setComparatorField(handler.readString());
        }
        doApply(index, handler, delta);
    }

    protected abstract void doFillLog(T index, WriteLogHandler handler, boolean delta) throws IOException;

    protected abstract void doApply(T index, ReadLogHandler handler, boolean delta) throws IOException;

    private static IOException unwrapIOException(IOException exc) {
        return exc;
    }
}
