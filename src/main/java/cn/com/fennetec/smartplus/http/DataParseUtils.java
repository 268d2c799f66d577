/*
 * Collects fields by reflection for HttpAccessor, which turns them into headers, query pairs and
 * form parts.
 */
package cn.com.fennetec.smartplus.http;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers for turning parameter objects into headers and query strings.
 */
public class DataParseUtils {

    /**
     * Instance fields of the class and its superclasses, stopping before stopClass; fields of
     * the class itself come first.
     */
    public static List<Field> getFields(Class<?> cls, Class<?> stopClass) {
        List<Field> list = new ArrayList<Field>();
        // If stopClass is not an ancestor, the walk runs up past Object and ends when
        // getSuperclass returns null. Passing Object.class leaves out only Object's own fields.
        while (cls != null && cls != stopClass) {
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static constants and synthetic fields, such as an inner class's reference to its
                // enclosing instance, are skipped, so they never become headers or parameters.
                if (!Modifier.isStatic(modifiers) && !field.isSynthetic()) {
                    list.add(field);
                }
            }
            cls = cls.getSuperclass();
        }
        return list;
    }
}
