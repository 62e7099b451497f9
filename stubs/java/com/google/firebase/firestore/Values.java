// Part of the Firestore stand-in (see FirebaseFirestore): stored-value normalisation, deep copies,
// dotted field paths and bean mapping (set reads public getters/fields, toObject fills setters/fields).
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {
    }

    /** The value as the database keeps it: integers as Long, decimals as Double, beans as maps. */
    static Object store(Object value, Object oldValue) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof FieldValue) {
            return ((FieldValue) value).apply(oldValue);
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // A date is stored and read back as a java.util.Date here, while the SDK stores a
        // timestamp and returns it from getData as a Timestamp.
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Any key is turned into a string with String.valueOf here, whereas the SDK's
                // mapper rejects maps whose keys are not strings.
                map.put(String.valueOf(e.getKey()), store(e.getValue(), null));
            }
            return map;
        }
        // Any Collection, such as a Set, is stored as a list here, whereas the SDK's mapper
        // accepts only a List and rejects other collections.
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(store(element, null));
            }
            return list;
        }
        return beanToMap(value);
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Object get(Map<String, Object> data, String path) {
        Object current = data;
        for (String segment : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(segment);
        }
        return current;
    }

    /** Sets a dotted field path, creating the intermediate maps. */
    @SuppressWarnings("unchecked")
    static void update(Map<String, Object> data, String path, Object value) {
        String[] segments = path.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < segments.length - 1; i++) {
            Object next = current.get(segments[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(segments[i], next);
            }
            current = (Map<String, Object>) next;
        }
        String last = segments[segments.length - 1];
        current.put(last, store(value, current.get(last)));
    }

    static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            int prefix = name.startsWith("get") ? 3
                    : name.startsWith("is") && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class) ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length > 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class || m.isBridge() || m.isAnnotationPresent(Exclude.class)) {
                continue;
            }
            try {
                map.put(propertyName(name.substring(prefix)), store(m.invoke(bean), null));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + name + " of " + bean.getClass().getName(), e);
            }
        }
        for (Field f : bean.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class) && !map.containsKey(f.getName())) {
                try {
                    map.put(f.getName(), store(f.get(bean), null));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return map;
    }

    static <T> T toBean(Map<String, Object> data, Class<T> type) {
        T bean;
        try {
            bean = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Class " + type.getName() + " does not define a public no-argument constructor", e);
        }
        Map<String, Method> setters = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()) {
                setters.put(propertyName(m.getName().substring(3)), m);
            }
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            try {
                Method setter = setters.get(e.getKey());
                if (setter != null) {
                    Object value = convert(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, value);
                    }
                    continue;
                }
                Field field = type.getField(e.getKey());
                Object value = convert(e.getValue(), field.getGenericType());
                if (!Modifier.isStatic(field.getModifiers()) && (value != null || !field.getType().isPrimitive())) {
                    field.set(bean, value);
                }
            } catch (NoSuchFieldException ignored) {
                // The real SDK only warns about a property the class does not have.
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException("Could not set " + e.getKey() + " on " + type.getName(), ex);
            }
        }
        return bean;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Type raw = ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (raw == Map.class && value instanceof Map) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    map.put(e.getKey(), convert(e.getValue(), args[1]));
                }
                return map;
            }
            if ((raw == List.class || raw == Collection.class) && value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object element : (List<?>) value) {
                    list.add(convert(element, args[0]));
                }
                return list;
            }
            type = raw;
        }
        if (!(type instanceof Class)) {
            return value;
        }
        Class<?> c = (Class<?>) type;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (c == double.class || c == Double.class) {
                return n.doubleValue();
            } else if (c == int.class || c == Integer.class) {
                // A long outside the int range is narrowed by intValue here, so 3000000000 becomes
                // -1294967296, whereas the SDK's mapper throws for such a value.
                return n.intValue();
            } else if (c == long.class || c == Long.class) {
                return n.longValue();
            } else if (c == float.class || c == Float.class) {
                return n.floatValue();
            }
        }
        if (c == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (c.isInstance(value)) {
            return value;
        }
        if (value instanceof Map && !c.isPrimitive() && !c.isInterface()) {
            return toBean((Map<String, Object>) value, c);
        }
        throw new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to " + c.getName());
    }

    private static String propertyName(String suffix) {
        char[] chars = suffix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
