/*
 * Holds what every snapshot type shares: a registry, an observable Java class name and an
 * observable interface list, with each new type registered in its constructor. checkIsValidValue
 * maps a value to a type and leaves the decision to the subclass's isValidType. It uses the class
 * of snapshot instances and, for plain Java objects, asks the registry.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.JdkCollectionBridge;
import com.lucanet.binding.collection.list.W_ObservableList;

import java.util.List;

import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.SimpleObjectProperty;
import ln.imdb.snapshot.api.Instance;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The foundation of all classes handling type information within a snapshot.
 */
abstract class TypeBase implements Type {
  /**
   * Values returned by getClassType.
   */
  enum TypeKind {
    INTERFACE,
    ABSTRACT,
    PRIMITIVE,
    ENUM,
    LIST,
    ARRAY,
    SET,
    MAP,
    DEFAULT,
    OBJECT
  }

  private final TypeRegistry registry;
  private final ObjectProperty<String> javaClassName;
  private final W_ObservableList<Interface> interfaces = W_ObservableList.of();

  /**
   * Shared constructor; registers the new type with the registry.
   */
  private TypeBase(TypeRegistry registry, String javaClassName) {
    this.registry = registry;
    this.javaClassName = new SimpleObjectProperty<>(javaClassName);
    registry.registerType(this);
  }

  protected TypeBase(TypeRegistry registry, @NotNull String javaClassName, @Nullable List<Interface> interfaces) {
    this(registry, javaClassName);
    if (interfaces != null) {
      this.interfaces.injectAll(JdkCollectionBridge.asYdkObjectIterable(interfaces));
    }
  }

  protected TypeBase(TypeRegistry registry, Class<?> clazz) {
    this(registry, clazz.getName());

    // Class.getInterfaces lists only directly declared interfaces, so inherited ones are not added
    // here. Each is resolved or created through the registry.
    Class<?>[] interfaces = clazz.getInterfaces();
    for (Class<?> interf : interfaces) {
      this.interfaces.inject(registry.getOrCreateInterface(interf));
    }
  }

  @Override
  public W_ObservableList<Interface> propInterfaces() {
    return interfaces;
  }

  @Override
  public ObjectProperty<String> propJavaClassName() {
    return javaClassName;
  }

  protected abstract TypeKind getClassType();

  final TypeRegistry getRegistry() {
    return registry;
  }

  protected abstract boolean isValidType(Type other);

  @Override
  public final void checkIsValidValue(Object value) {
    Type valueType;
    // Null is accepted by every type.
    if(value == null) {
      return;
    }

    if (value instanceof Instance) {
      valueType = ((Instance) value).getClazz();
    }
    else {
      // Example: for the string "x" the registry yields the type for java.lang.String, which the
      // subclass then tests against itself.
      valueType = this.registry.getOrCreateType(value.getClass());
    }
    if (!isValidType(valueType)) {
      throw new IllegalArgumentException("Invalid value of '" + value.getClass() + "' for '" + this + "'");
    }
  }
}
