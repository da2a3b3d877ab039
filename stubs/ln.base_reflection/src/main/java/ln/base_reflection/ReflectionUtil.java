package ln.base_reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Stand-in for the base library's reflective object creation. The constructor is the first
 * declared one whose (reference typed) parameters accept the given arguments; non-public ones are
 * used where the owning module allows it.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Loads the class with this module's class loader and creates an instance. Every failure is
     * rethrown unchecked.
     */
    public static Object newInstanceForClassName(String className, Object[] args) {
        try {
            return newInstanceForClass(Class.forName(className), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create an instance of " + className, e);
        }
    }

    public static Object newInstanceForClass(Class<?> type, Object[] args)
            throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                constructor.trySetAccessible();
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException("no constructor of " + type.getName() + " accepts " + args.length + " given arguments");
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !parameterTypes[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
