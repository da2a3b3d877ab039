/*
 * Models a class in a snapshot's type graph. It holds the super class as an observable property
 * and the class's instances as an observable list. Each instance added to or removed from the list
 * is mirrored into the super class's list. When the super class is replaced, the whole list moves
 * from the old one to the new one. Type checks walk the super class chain, and Java objects are
 * built by loading the class by name and passing it to the subclass.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.binding.collection.list.ListChange;
import com.lucanet.binding.collection.list.W_ObservableList;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import ln.base_binding.ObservableValue;
import ln.base_binding.ValueChangeListener;
import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.SimpleObjectProperty;
import ln.imdb.ClassLoaderDelegate;
import ln.imdb.snapshot.api.ClassDefinition;
import ln.imdb.snapshot.api.Instance;
import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.SuperClassOwner;
import ln.imdb.snapshot.api.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for implementations of any type of class-definitions.
 */
abstract class ClassDefinitionBase extends TypeBase implements ClassDefinition {
  private final ObjectProperty<ClassDefinition> superClass;
  /**
   * Holds direct instances, plus instances that subclass list listeners inject into it.
   */
  private final W_ObservableList<Instance> instances;

  // moves all instances of this class from the old super class to the new one
  private final ValueChangeListener<ClassDefinition> definitionListener = new ValueChangeListener<ClassDefinition>() {
    @Override
    public void changed(ObservableValue<ClassDefinition> observable, ClassDefinition oldValue, ClassDefinition newValue) {
      // The old super class is emptied of these instances before the new one receives them. Each
      // extract and inject is mirrored further up by that super class's own list listener when it
      // is also a ClassDefinitionBase.
      if (oldValue != null) {
        for (Instance instance : instances) {
          oldValue.propInstances().extract(instance);
        }
      }
      if (newValue != null) {
        for (Instance instance : instances) {
          newValue.propInstances().inject(instance);
        }
      }
    }
  };

  ClassDefinitionBase(TypeRegistry registry, @NotNull String javaClassName, @Nullable ClassDefinition superClazz, @Nullable List<Interface> interfaces) {
    super(registry, javaClassName, interfaces);
    this.superClass = new SimpleObjectProperty<>(superClazz);
    // The listener is registered before instances is assigned. It only reads the list on a later
    // change, by which time the constructor has set it.
    this.superClass.addChangeListener(definitionListener);
    instances = createInstanceList();
  }

  ClassDefinitionBase(TypeRegistry registry, Class<?> javaClass) {
    super(registry, javaClass);
    // Class.getSuperclass is null for java.lang.Object, interfaces and primitives, which leaves
    // the property null.
    this.superClass = new SimpleObjectProperty<>(javaClass.getSuperclass() == null ? null : registry.getOrCreateClazz(javaClass.getSuperclass()));
    this.superClass.addChangeListener(definitionListener);
    instances = createInstanceList();
  }

  private W_ObservableList<Instance> createInstanceList() {
    // mirrors added and removed instances into the super class
    return W_ObservableList.<Instance>of()
      .onAfterChange((list, op, fromIndex, toIndex, oldElement, newElement) -> {
        if (superClass.get() != null) {
          if (op == ListChange.ADDED) {
            this.superClass.get().propInstances().inject(newElement);
          }
          else if (op == ListChange.REMOVED) {
            this.superClass.get().propInstances().extract(oldElement);
          }
        }
      });
  }

  @Override
  public final ObjectProperty<ClassDefinition> propSuperClass() {
    return superClass;
  }

  @Override
  public final W_ObservableList<Instance> propInstances() {
    return instances;
  }

  @Override
  public String toString() {
    return "clazz " + this.propJavaClassName().get();
  }

  @Override
  public final @NotNull Object createJavaInstance(ClassLoaderDelegate classloader, int id, Object value) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException, NoSuchFieldException, IOException {
    return doCreateJavaInstance(classloader.loadClass(this.propJavaClassName().get()), id, value);
  }

  @NotNull
  protected abstract Object doCreateJavaInstance(Class<?> javaClass, int id, Object value) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, NoSuchFieldException, IOException;

  @Override
  protected boolean isValidType(Type givenType) {
    Type otherType = givenType;
    // Example: for the chain C, B, A, A.isValidType(C) visits C, B, A and returns true, while
    // C.isValidType(A) reaches null and returns false. A type that is not a SuperClassOwner ends
    // the walk after one comparison, and interfaces are never consulted.
    while (otherType != null) {
      if (otherType.equals(this)) {
        return true;
      }
      otherType = otherType instanceof SuperClassOwner ? ((SuperClassOwner) otherType).propSuperClass().get() : null;
    }
    return false;
  }
}
