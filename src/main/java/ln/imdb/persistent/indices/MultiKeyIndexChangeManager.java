/*
 * Frames a multi-key index's log record with the comparator's field names. Unless skipFields is
 * set, fillLog writes the name count and then each name, and apply reads them back in that order.
 * Each then hands the rest of the record to the subclass's doFillLog or doApply, so both sides
 * must stay symmetric because apply reads by position.
 */
package ln.imdb.persistent.indices;

import java.io.IOException;

import ln.imdb.persistent.ChangeManager;
import ln.imdb.serialize.ReadLogHandler;
import ln.imdb.serialize.WriteLogHandler;

abstract class MultiKeyIndexChangeManager<E,T extends AbstractMultiKeyIndex<E>> implements ChangeManager<T> {

  @Override
  public final void fillLog(T index, WriteLogHandler log, boolean skipFields) throws IOException {
    if(!skipFields) {
      String[] keys = index.getComparator().getFieldNames();
      log.writeInteger(keys.length);
      for(String key : keys) {
        log.writeString(key);
      }
    }
    doFillLog(index, log, skipFields);
  }

  @Override
  public final void apply(T index, ReadLogHandler log, boolean skipFields) throws IOException {
    if(!skipFields) {
      int len = log.readInteger();
      String[] keys = new String[len];
      for(int i = 0; i<len; i++) {
        keys[i] = log.readString();
      }
      // This runs before doApply, so subclass restore code already sees the comparator for these
      // fields.
      index.initComparator(keys);
    }
    doApply(index, log, skipFields);
  }

  protected abstract void doFillLog(T index, WriteLogHandler log, boolean skipFields) throws IOException;

  protected abstract void doApply(T index, ReadLogHandler log, boolean skipFields) throws IOException;

}
