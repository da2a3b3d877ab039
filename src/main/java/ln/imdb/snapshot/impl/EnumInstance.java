/*
 * Represents one enum constant in a snapshot by its class definition and constant name, reporting
 * the kind ENUM.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.iterate.ObjectIterable;

import ln.base_data.num.Int32;
import ln.imdb.snapshot.impl.TypeBase.TypeKind;

class EnumInstance extends ClassInstanceBase {
  private String enumValue;

  EnumInstance(ClassDefinitionBase clazz, String enumValue) {
    super(clazz);
    this.enumValue = enumValue;
  }

  EnumInstance(Int32 id, ClassDefinitionBase clazz, String enumValue) {
    super(id, clazz);
    this.enumValue = enumValue;
  }

  public String getEnumValue() {
    return enumValue;
  }

  @Override
  public ObjectIterable<Object> getMembers() {
    // Always empty: the constant's name is its whole state, so traversal finds nothing further.
    return ObjectIterable.of();
  }

  @Override
  protected TypeKind getClassType() {
    return TypeKind.ENUM;
  }
}
