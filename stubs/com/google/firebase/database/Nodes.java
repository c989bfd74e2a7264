// Stand-in for the Firebase Realtime Database (com.google.firebase.database): a small working
// replacement, not Google's code. This file holds the tree's value rules.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the tree is null (absent), a Long, a Double, a String, a Boolean, or a non-empty
 * Map from child key to node. Stored maps are TreeMaps in key order and are never changed once
 * stored: a write copies the maps on its path, so a snapshot is the node as it was.
 */
final class Nodes {
    private Nodes() {
    }

    /** Firebase key order: keys that are 32-bit integers first, by number, then the rest. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                int c = ia.compareTo(ib);
                return c != 0 ? c : a.compareTo(b);
            }
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    static Integer intKey(String k) {
        int n = k.length();
        if (n == 0 || n > 11) return null;
        int i = k.charAt(0) == '-' ? 1 : 0;
        if (i == n || (k.charAt(i) == '0' && n > i + 1)) return null;
        for (; i < n; i++) {
            char ch = k.charAt(i);
            if (ch < '0' || ch > '9') return null;
        }
        long v = Long.parseLong(k);
        return v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? null : (int) v;
    }

    /** Firebase value order: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out.toArray(new String[0]);
    }

    /**
     * No key is checked here. The real SDK rejects a path holding '.', '#', '$', '[' or ']' with a
     * DatabaseException; here such keys are stored as given.
     */
    static String join(String base, String path) {
        StringBuilder sb = new StringBuilder(base);
        for (String s : split(path)) {
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }

    static String lastKey(String path) {
        if (path.isEmpty()) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
    }

    static Object get(Object node, String[] segs) {
        for (String s : segs) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    /** The node with value at segs[from..], copying the maps on the way; null if empty. */
    static Object set(Object node, String[] segs, int from, Object value) {
        if (from == segs.length) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll(children(node));
        Object child = set(copy.get(segs[from]), segs, from + 1, value);
        if (child == null) copy.remove(segs[from]);
        else copy.put(segs[from], child);
        return copy.isEmpty() ? null : copy;
    }

    /** A fresh node from what the app writes: numbers, strings, booleans, maps, lists, beans. */
    static Object toNode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0E15) return (long) d;
            return d;
        }
        if (v instanceof Character) return String.valueOf(v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // ServerValue.TIMESTAMP becomes this device's clock at the moment of the write. The
            // real database replaces the placeholder with the server's own time.
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object c = toNode(e.getValue());
                if (c != null) map.put(String.valueOf(e.getKey()), c);
            }
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) {
                Object c = toNode(o);
                if (c != null) map.put(String.valueOf(i), c);
                i++;
            }
        } else if (v.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else {
            beanToNode(v, map);
        }
        return map.isEmpty() ? null : map;
    }

    private static void beanToNode(Object bean, Map<String, Object> map) {
        try {
            // Beans are read only through getters, is-getters and public fields. Annotations such
            // as @Exclude and @PropertyName are ignored here, while the real mapper honors them.
            for (Method m : bean.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                        || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) continue;
                String n = m.getName();
                String prop;
                if (n.startsWith("get") && n.length() > 3) {
                    prop = propertyName(n.substring(3));
                } else if (n.startsWith("is") && n.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    prop = propertyName(n.substring(2));
                } else {
                    continue;
                }
                Object c = toNode(m.invoke(bean));
                if (c != null) map.put(prop, c);
            }
            for (Field f : bean.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || map.containsKey(f.getName())) continue;
                Object c = toNode(f.get(bean));
                if (c != null) map.put(f.getName(), c);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new DatabaseException("Could not serialize " + bean.getClass().getName(), e);
        }
    }

    /** "Nome" -> "nome", "URL" -> "url": the leading capitals lower-cased. */
    private static String propertyName(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    /** What getValue() gives: a Map (or a List when the keys are 0, 1, 2...), or the leaf. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = children(node);
        int max = -1;
        boolean array = true;
        for (String k : m.keySet()) {
            Integer i = intKey(k);
            if (i == null || i < 0) {
                array = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (array && max < 2 * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toJava(m.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), toJava(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        return (T) convertTo(node, type);
    }

    private static Object convertTo(Object node, Class<?> c) {
        if (node == null) return null;
        if (c == Object.class) return toJava(node);
        if (c == String.class) {
            if (node instanceof String) return node;
            throw cannot(node, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (node instanceof Boolean) return node;
            throw cannot(node, c);
        }
        if (c == Integer.class || c == int.class) {
            double d = number(node, c).doubleValue();
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) throw cannot(node, c);
            return number(node, c).intValue();
        }
        if (c == Long.class || c == long.class) {
            Number n = number(node, c);
            if (n instanceof Double && (n.doubleValue() < Long.MIN_VALUE || n.doubleValue() > Long.MAX_VALUE)) {
                throw cannot(node, c);
            }
            return n.longValue();
        }
        if (c == Double.class || c == double.class) return number(node, c).doubleValue();
        if (c == Float.class || c == float.class) return number(node, c).floatValue();
        if (c.isEnum()) {
            for (Object o : c.getEnumConstants()) {
                if (((Enum<?>) o).name().equals(node)) return o;
            }
            throw cannot(node, c);
        }
        if (Map.class.isAssignableFrom(c)) {
            if (!(node instanceof Map)) throw cannot(node, c);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : children(node).entrySet()) out.put(e.getKey(), toJava(e.getValue()));
            return out;
        }
        if (List.class.isAssignableFrom(c) || c == Collection.class) {
            Object j = toJava(node);
            if (j instanceof List) return j;
            if (j instanceof Map) return new ArrayList<>(((Map<?, ?>) j).values());
            throw cannot(node, c);
        }
        if (!(node instanceof Map) || c.isPrimitive() || c.isArray() || c.isInterface()) throw cannot(node, c);
        return toBean(children(node), c);
    }

    private static Object toBean(Map<String, Object> m, Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object bean = k.newInstance();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                Method setter = setter(c, e.getKey());
                if (setter != null) {
                    setter.invoke(bean, convertTo(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field f = field(c, e.getKey());
                // A key with neither a setter nor a field is skipped silently. The real mapper
                // logs a warning naming the missing property and the class.
                if (f != null) f.set(bean, convertTo(e.getValue(), f.getType()));
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.", e);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new DatabaseException("Could not deserialize object of type " + c.getName(), e);
        }
    }

    private static Method setter(Class<?> c, String prop) {
        for (Method m : c.getMethods()) {
            String n = m.getName();
            if (n.startsWith("set") && n.length() > 3 && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && propertyName(n.substring(3)).equals(prop)) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())
                        && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static Number number(Object node, Class<?> c) {
        if (node instanceof Number) return (Number) node;
        throw cannot(node, c);
    }

    private static DatabaseException cannot(Object node, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + c.getSimpleName());
    }
}
