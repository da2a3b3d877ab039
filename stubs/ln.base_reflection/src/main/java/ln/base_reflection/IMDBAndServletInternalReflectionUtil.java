package ln.base_reflection;

import java.lang.reflect.Field;

/**
 * Stand-in for the base library's deep reflection on fields by name. A field is looked up in the
 * object's class and then its superclasses; private fields are read and written too, which needs
 * the owning module to open the package (ln.imdb and com.lucanet.base are open).
 */
public final class IMDBAndServletInternalReflectionUtil {

    private IMDBAndServletInternalReflectionUtil() {
    }

    /**
     * Returns the value of the named field.
     *
     * @throws IllegalArgumentException if the object's class has no such field
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Object target, String fieldName) {
        Field field = accessibleField(target, fieldName);
        try {
            return (T) field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the object's class or one of its superclasses declares a field of that name.
     */
    public static boolean hasFieldValue(Object target, String fieldName) {
        return findField(target.getClass(), fieldName) != null;
    }

    /**
     * Sets the named field, final or not.
     *
     * @throws IllegalArgumentException if the object's class has no such field or the value does
     *                                  not fit its type
     */
    public static void setFieldValue(Object target, String fieldName, Object value) {
        Field field = accessibleField(target, fieldName);
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field accessibleField(Object target, String fieldName) {
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("no field '" + fieldName + "' in " + target.getClass().getName());
        }
        field.setAccessible(true);
        return field;
    }

    private static Field findField(Class<?> type, String fieldName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    return field;
                }
            }
        }
        return null;
    }
}
