// Part of the stand-in for firebase-firestore (not a real class of it; package-private helper).
// Turns a bean into a field map for the in-memory store and back, by reflection on declared fields
// (the way Firestore maps a POJO's properties): Date is stored as Timestamp, numbers as Long/Double,
// nested beans as maps. Also orders stored values for queries.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BeanMapper {

    private BeanMapper() {
    }

    static Map<String, Object> toMap(Object bean) {
        Object value = toValue(bean);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid document: " + bean);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }

    static Object toValue(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Timestamp) {
            return o;
        }
        if (o instanceof Double || o instanceof Float) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        // Firestore throws for a Character and writes an enum by its name(); here a Character
        // becomes a string and an enum its toString().
        if (o instanceof Character || o instanceof Enum) {
            return o.toString();
        }
        if (o instanceof Date) {
            return new Timestamp((Date) o);
        }
        if (o instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) o) {
                list.add(toValue(item));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                map.put(String.valueOf(e.getKey()), toValue(e.getValue()));
            }
            return map;
        }
        // Every non-static, non-transient declared field is read here, private ones included;
        // Firestore maps public fields and getters and throws for arrays, which reach this path
        // and give an empty map.
        try {
            for (Field f : fields(o.getClass())) {
                map.put(f.getName(), toValue(f.get(o)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Could not serialize object of type " + o.getClass().getName(), e);
        }
        return map;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Field f : fields(type)) {
                if (data.containsKey(f.getName())) {
                    Object value = convert(data.get(f.getName()), f.getType());
                    if (value != null || !f.getType().isPrimitive()) {
                        f.set(bean, value);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " needs a no-argument constructor and matching fields", e);
        }
    }

    private static Object convert(Object value, Class<?> target) {
        if (value == null) {
            return null;
        }
        if (target == Date.class && value instanceof Timestamp) {
            return ((Timestamp) value).toDate();
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            // Narrowing here truncates silently; Firestore throws when a stored long is outside
            // the int range.
            if (target == int.class || target == Integer.class) return n.intValue();
            if (target == long.class || target == Long.class) return n.longValue();
            if (target == double.class || target == Double.class) return n.doubleValue();
            if (target == float.class || target == Float.class) return n.floatValue();
            if (target == short.class || target == Short.class) return n.shortValue();
        }
        if (value instanceof Map && !Map.class.isAssignableFrom(target)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return toObject(map, target);
        }
        if (target.isEnum() && value instanceof String) {
            for (Object constant : target.getEnumConstants()) {
                if (constant.toString().equals(value)) return constant;
            }
        }
        if (target.isPrimitive() || target.isInstance(value)) {
            return value;
        }
        throw new RuntimeException("Could not convert " + value.getClass().getName() + " to " + target.getName());
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    /** Orders stored values: null first, then booleans, numbers, timestamps, strings, others. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (a == null) {
            return 0;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        // Values ranked past strings, such as lists and maps, fall back to string order here;
        // Firestore orders them by type and content.
        return a.equals(b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return 1;
        if (o instanceof Number) return 2;
        if (o instanceof Timestamp) return 3;
        if (o instanceof String) return 4;
        return 5;
    }
}
