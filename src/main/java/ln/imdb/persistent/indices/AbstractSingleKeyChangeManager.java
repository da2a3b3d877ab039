package ln.imdb.persistent.indices;

import java.io.IOException;

import ln.imdb.persistent.ChangeManager;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.WriteLogHandler;

/**
 * Non-checkpoint logs start with the comparator identifier. apply reads it back at the same
 * position and sets the comparator before the subclass part runs. Checkpoint logs carry no
 * identifier.
 */
abstract class AbstractSingleKeyChangeManager<K, V, T extends AbstractSingleKeyIndex<K, V>> implements ChangeManager<T> {
    @Override
    public final void fillLog(T superObject, WriteLogHandler handler, boolean checkpoint) throws IOException {
        try {
            if (!checkpoint) {
                handler.writeString(superObject.getComparator().getFieldName());
            }
        } catch (IOException exc) {
            throw unwrapIOException(exc);
        }
        doFillLog(superObject, handler, checkpoint);
    }

    @Override
    public final void apply(T superObject, ReadLogHandler handler, boolean checkpoint) throws IOException {
        if (!checkpoint) {
            superObject.setComparatorField(handler.readString());
        }
        doApply(superObject, handler, checkpoint);
    }

    protected abstract void doFillLog(T superObject, WriteLogHandler handler, boolean checkpoint) throws IOException;

    protected abstract void doApply(T superObject, ReadLogHandler handler, boolean checkpoint) throws IOException;

    private static IOException unwrapIOException(IOException exc) {
        return exc;
    }
}
