package ln.imdb.snapshot.impl;

import java.util.List;

import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.CollectionClassDefinition;
import ln.imdb.snapshot.api.Interface;

import org.jetbrains.annotations.NotNull;

abstract class CollectionClassDefinitionBase extends ClassDefinitionBase implements CollectionClassDefinition {
  protected CollectionClassDefinitionBase(TypeRegistry registry, String javaClassName, ClassDefinition superClazz, List<Interface> interfaces) {
    super(registry, javaClassName, superClazz, interfaces);
  }

  protected CollectionClassDefinitionBase(TypeRegistry registry, Class<?> clazz) {
    super(registry, clazz);
  }

  /**
   * Creates an empty collection through the public no-argument constructor. id and value
   * are ignored here, and exceptions from that constructor propagate unchanged.
   */
  @Override
  protected @NotNull Object doCreateJavaInstance(Class<?> javaClass, int id, Object value) throws InstantiationException, IllegalAccessException {
    return javaClass.newInstance();
  }
}
