/*
 * Supplies default member access for objects in a snapshot graph. Writes go through a persistent
 * object's indexed field setter where one exists, and through reflection otherwise. Reads always
 * use reflection, and field metadata comes from SnapshotFieldCache.
 */
package ln.imdb.snapshot.api;

import com.lucanet.base.collection.list.RList;

import java.util.List;

import ln.base_reflection.IMDBAndServletInternalReflectionUtil;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.txn.Transaction;

public interface DefaultObjectGraphMember extends ObjectGraphMember{

    @Override
    default void setMemberValue(String key, Object value){
        // Writing members is allowed only on persistent objects created in the current
        // transaction, so the whole snapshot must be restored within one transaction.
        if (this instanceof PersistentObject && !Transaction.current().isNewObject((PersistentObject) this)){
            throw new IllegalStateException("snapshot creation only for new objects -> run in a single transaction!");
        }
        // A persistent object resolves the name to a field index first and then sets the value by
        // that index.
        if (this instanceof DefaultPersistentObject){
            DefaultPersistentObject persistentObject = ((DefaultPersistentObject) this);
            persistentObject._ln_setFieldValue(persistentObject._ln_getFieldIndex(key), value);
        }else
            IMDBAndServletInternalReflectionUtil.setFieldValue(this, key, value);
    }

    /**
     * Exposes the cached list of persistent fields for a class.
     */
    class FieldReflectionUtil{
        public static List<java.lang.reflect.Field> getDeclaredFields(Class clazz) {
            return SnapshotFieldCache.getPersistentFields(clazz);
        }
    }

    @Override
    default <E> E getMemberValue(String key){
        return IMDBAndServletInternalReflectionUtil.getFieldValue(this, key);
    }

    @Override
    default RList<Field> getObjectGraphMemberFieldInformation(Snapshot snap){
        return SnapshotFieldCache.getSnapshotFields(snap, getClass());
    }
}
