/*
 * Represents a java interface as a type with kind INTERFACE and no super class. Its main logic is
 * isValidType. That check accepts a type when this interface appears among the type's interfaces,
 * directly or through interface inheritance. It also accepts a type when the interface appears
 * among the interfaces of any class in the type's super class chain.
 */
package ln.imdb.snapshot.impl;

import com.lucanet.base.collection.list.WList;

import java.util.List;

import ln.imdb.snapshot.api.Interface;
import ln.imdb.snapshot.api.SuperClassOwner;
import ln.imdb.snapshot.api.Type;

import org.jetbrains.annotations.Nullable;

/**
 * Definition for a java interface.
 */
class InterfaceDefinition extends TypeBase implements Interface {

    /**
     * {@code InterfaceDefinition} standard constructor.
     */
    InterfaceDefinition(TypeRegistry registry, String javaClassName, @Nullable List<Interface> interfaceList) {
        super(registry, javaClassName, interfaceList);
    } /* ENDCONSTR */

    /**
     * {@code InterfaceDefinition} constructor from a java class.
     */
    InterfaceDefinition(TypeRegistry registry, Class clazz) {
        super(registry, clazz);
        // This check runs only when the JVM has assertions enabled.
        assert clazz.isInterface()
            : clazz.getName() + " is not an interface";
    } /* ENDCONSTR */

    @Override
    public TypeKind getClassType() {
        return TypeKind.INTERFACE;
    } /* END METH */

    @Override
    public String toString() {
        return "interface " + propJavaClassName().get();
    }

    @Override
    protected boolean isValidType(Type type) {

        // The outer loop walks the candidate's super class chain. The inner loop searches the
        // interface graph of each class breadth first.
        Type typePointer = type;
        while (typePointer != null) {

            WList<Interface> superTypes = WList.ofAll(typePointer.propInterfaces());
            while (!superTypes.isEmpty()) {
                // Takes the first entry and appends its super interfaces at the end. An interface
                // reachable along two paths is visited twice, but the loop still ends because java
                // interface inheritance has no cycles.
                final Interface superType = superTypes.extractAtReturningElement(0);
                if (superType.equals(this)) {
                    return true; // interface found
                }
                superTypes.injectAll(superType.propInterfaces());
            }
            // Only a SuperClassOwner has a super class. Any other type, such as an interface, ends
            // the walk once its own interfaces have been searched.
            typePointer = typePointer instanceof SuperClassOwner ?
                ((SuperClassOwner) typePointer).propSuperClass().get() : null;
        }

        return false;
    }
}
