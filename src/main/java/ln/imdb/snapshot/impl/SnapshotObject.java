package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.iterate.ObjectIterable;
import com.lucanet.base.collection.list.IList;
import com.lucanet.base.collection.list.RList;
import com.lucanet.base.collection.map.RMap;
import com.lucanet.base.collection.map.WMap;
import com.lucanet.binding.collection.map.MapChange;
import com.lucanet.binding.collection.map.W_ObservableMap;

import ln.base_data.num.Int32;
import ln.imdb.snapshot.api.Field;
import ln.imdb.snapshot.api.ObjectInstance;
import ln.imdb.snapshot.api.Snapshot;
import ln.imdb.snapshot.impl.TypeBase.TypeKind;

/**
 * The implementation of an object to be stored in a {@link Snapshot}. Objects
 * are stored without any reference to their enclosing snapshot.
 */
class SnapshotObject extends ClassInstanceBase implements ObjectInstance {
  /**
   * Before a member is added or replaced, the new value is checked against the type of the field
   * with that name. A rejected value throws, and the member keeps its old value. Removals are not
   * checked.
   */
  private final W_ObservableMap<String, Object> members = W_ObservableMap.<String, Object>of()
      .onBeforeChange((map, op, key, oldv, newv) -> {
        if (op == MapChange.WILL_ADD || op == MapChange.WILL_REPLACE) {
          getClazz().getField(key, true).getType().checkIsValidValue(newv);
        }
      });

  SnapshotObject(FieldClassBase clazz) {
    super(clazz);
  }

  SnapshotObject(Int32 id, FieldClassBase clazz) {
    super(id, clazz);
  }

  /**
   * Copies every given entry, null values included, unlike setMemberValue.
   */
  SnapshotObject(Int32 id, FieldClassBase clazz, WMap<String, Object> members) {
    super(id, clazz);
    for (RMap.Entry<String, Object> entry : members) {
      this.members.force(entry.key(), entry.value());
    }
  }

  @Override
  public FieldClassBase getClazz() {
    return (FieldClassBase) super.getClazz();
  }

  @Override
  public ObjectIterable<Object> getMembers() {
    return members.values();
  }

  @Override
  public W_ObservableMap<String, Object> propMembers() {
    return members;
  }

  @Override
  protected TypeKind getClassType() {
    return TypeKind.DEFAULT;
  }

  /**
   * A null value is ignored rather than stored, so an existing member keeps its value and cannot
   * be cleared this way.
   */
  @Override
  public void setMemberValue(String fieldName, Object value) {
    if (value != null) {
      this.members.force(fieldName, value);
    }
  }

  @Override
  public Object getMemberValue(String fieldName) {
    // Returns null for a member that was never set.
    return this.members.getOrNull(fieldName);
  }

  /**
   * Returns field-information to enable traversal of the object-graph within
   * a {@link Snapshot}.
   *
   * @param snapshot the snapshot to retrieve graph-information within
   * @return all the fields of this object's class
   */
  @Override
  public RList<Field> getObjectGraphMemberFieldInformation(Snapshot snapshot) {
    return IList.ofAll(getClazz().getAllFields());
  }
}
