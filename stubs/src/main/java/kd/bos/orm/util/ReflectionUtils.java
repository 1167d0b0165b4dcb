// Stand-in for the host platform's reflection helpers: plain Java reflection.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    /** The field of that name declared by the class or by one of its superclasses, or null. */
    public static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    /** The value of the field on the object (the field made accessible beforehand). */
    public static Object getField(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot read field " + field.getName(), e);
        }
    }
}
