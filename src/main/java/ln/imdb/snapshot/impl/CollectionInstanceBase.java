/*
 * Base for collection instances in a snapshot, keeping the element type given at construction and
 * a map of named values; the copying constructor drops entries whose value is null.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.map.RMap;
import com.lucanet.base.collection.map.WMap;

import ln.base_data.num.Int32;
import ln.imdb.snapshot.api.LucaNetCollectionInstance;
import ln.imdb.snapshot.api.Type;

abstract class CollectionInstanceBase extends ClassInstanceBase implements LucaNetCollectionInstance {
  private final WMap<String, Object> valueMap = WMap.of();
  private final Type genericType;

  protected CollectionInstanceBase(ClassDefinitionBase clazz, Type genericType) {
    super(clazz);
    this.genericType = genericType;
  }

  protected CollectionInstanceBase(Int32 id, ClassDefinitionBase clazz, Type genericType) {
    super(id, clazz);
    this.genericType = genericType;
  }

  protected CollectionInstanceBase(Int32 id, ClassDefinitionBase clazz, Type genericType, WMap<String, Object> valueMap) {
    super(id, clazz);
    this.genericType = genericType;
    // Only non-null values are copied, so a source of {a=1, b=null} leaves just a in the map.
    for (RMap.Entry<String, Object> entry : valueMap) {
      if (entry.value() != null) {
        this.valueMap.force(entry.key(), entry.value());
      }
    }
  }

  /**
   * Returns the live map, so callers' changes affect this instance.
   */
  public WMap<String, Object> getValueMap() {
    return valueMap;
  }

  @Override
  public final Type getGenericType() {
    return genericType;
  }
}
