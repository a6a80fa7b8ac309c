// Part of the stand-in for Cloud Firestore: how values are stored (numbers as Long or Double,
// beans as maps, sentinels resolved), ordered (Firestore's type order) and mapped back to beans.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {
    }

    // ---- storing ----

    /** The stored form of v; FieldValue sentinels are resolved against old (the stored value) and now. */
    static Object resolve(Object v, Object old, Timestamp now) {
        if (v instanceof FieldValue) {
            Number inc = ((FieldValue) v).increment;
            if (inc == null) return now;
            if (!(old instanceof Number)) return resolve(inc, null, now);
            if (old instanceof Double) return (Double) old + inc.doubleValue();
            // An increment on a stored Long is cut to a whole number, so 5 plus 1.5 gives 6;
            // Firestore uses floating point when either operand is a double, which would give 6.5.
            return (Long) old + inc.longValue();
        }
        if (v instanceof Map) {
            Map<?, ?> oldMap = old instanceof Map ? (Map<?, ?>) old : Collections.emptyMap();
            Map<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), resolve(e.getValue(), oldMap.get(e.getKey()), now));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) l.add(resolve(o, null, now));
            return l;
        }
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Timestamp) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        return resolve(toMap(v), old, now);
    }

    /** A new stored document: data's fields written over old's (nested maps merged too when deep). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> merge(Map<String, Object> old, Map<String, Object> data, Timestamp now, boolean deep) {
        Map<String, Object> m = old == null ? new HashMap<>() : new HashMap<>(old);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object was = m.get(e.getKey());
            if (deep && e.getValue() instanceof Map && was instanceof Map) {
                m.put(e.getKey(), merge((Map<String, Object>) was, (Map<String, Object>) resolveKeys(e.getValue()), now, true));
            } else {
                m.put(e.getKey(), resolve(e.getValue(), was, now));
            }
        }
        return m;
    }

    private static Map<String, Object> resolveKeys(Object map) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) m.put(String.valueOf(e.getKey()), e.getValue());
        return m;
    }

    /** A deep copy of the maps and lists in v, so callers can change what they get. */
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(copy(o));
            return l;
        }
        return v;
    }

    // ---- ordering: null < booleans < numbers < timestamps < strings < references < arrays < maps ----

    static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof List) return 8;
        if (v instanceof Map) return 9;
        // Types with no case here, such as geo points or byte blobs, all take rank 10 and compare
        // equal to each other in compare(); Firestore places bytes between strings and references,
        // and geo points between references and arrays.
        return 10;
    }

    static int compare(Object a, Object b) {
        int ta = typeOrder(a), tb = typeOrder(b);
        if (ta != tb) return Integer.compare(ta, tb);
        switch (ta) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // A Long against a Double is compared as two doubles, so longs beyond 2^53 can tie
                // with nearby doubles; Firestore compares such mixed pairs exactly.
                double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
                if (Double.isNaN(x) || Double.isNaN(y)) return Boolean.compare(!Double.isNaN(x), !Double.isNaN(y));
                return x < y ? -1 : x > y ? 1 : 0;
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return compareStrings((String) a, (String) b);
            case 6:
                return compareStrings(((DocumentReference) a).path, ((DocumentReference) b).path);
            case 8: {
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < la.size() && i < lb.size(); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            case 9: {
                List<String> ka = sortedKeys((Map<?, ?>) a), kb = sortedKeys((Map<?, ?>) b);
                for (int i = 0; i < ka.size() && i < kb.size(); i++) {
                    int c = compareStrings(ka.get(i), kb.get(i));
                    if (c == 0) c = compare(((Map<?, ?>) a).get(ka.get(i)), ((Map<?, ?>) b).get(kb.get(i)));
                    if (c != 0) return c;
                }
                return Integer.compare(ka.size(), kb.size());
            }
            default:
                return 0;
        }
    }

    private static List<String> sortedKeys(Map<?, ?> m) {
        List<String> keys = new ArrayList<>();
        for (Object k : m.keySet()) keys.add((String) k);
        keys.sort(Values::compareStrings);
        return keys;
    }

    /** By Unicode code point, which is the UTF-8 byte order Firestore uses. */
    static int compareStrings(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i), cb = b.codePointAt(j);
            if (ca != cb) return Integer.compare(ca, cb);
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    // ---- beans: getters / is-getters / setters / public fields, @Exclude, @PropertyName ----

    private static final class Prop {
        Method getter;
        final List<Method> setters = new ArrayList<>();
        Field field;
        boolean excluded;
        String name;

        void note(java.lang.reflect.AnnotatedElement e) {
            if (e.isAnnotationPresent(Exclude.class)) excluded = true;
            PropertyName n = e.getAnnotation(PropertyName.class);
            if (n != null && (name == null || e instanceof Method)) name = n.value();
        }

        Method setter() {
            for (Method m : setters) if (getter != null && m.getParameterTypes()[0] == getter.getReturnType()) return m;
            return setters.isEmpty() ? null : setters.get(0);
        }
    }

    private static Map<String, Prop> props(Class<?> c) {
        Map<String, Prop> byName = new LinkedHashMap<>();
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class || m.isBridge()) continue;
            String n = m.getName();
            Class<?> r = m.getReturnType();
            int params = m.getParameterCount();
            Prop p;
            if (n.startsWith("get") && n.length() > 3 && params == 0 && r != void.class) {
                (p = prop(byName, n.substring(3))).getter = m;
            } else if (n.startsWith("is") && n.length() > 2 && params == 0 && (r == boolean.class || r == Boolean.class)) {
                (p = prop(byName, n.substring(2))).getter = m;
            } else if (n.startsWith("set") && n.length() > 3 && params == 1) {
                (p = prop(byName, n.substring(3))).setters.add(m);
            } else continue;
            p.note(m);
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                boolean pub = Modifier.isPublic(mod);
                Prop p = pub ? prop(byName, f.getName()) : byName.get(f.getName());
                if (p == null) continue;
                if (pub && p.field == null) p.field = f;
                p.note(f);
            }
        }
        Map<String, Prop> out = new LinkedHashMap<>();
        for (Map.Entry<String, Prop> e : byName.entrySet()) {
            Prop p = e.getValue();
            if (!p.excluded) out.put(p.name != null ? p.name : e.getKey(), p);
        }
        return out;
    }

    private static Prop prop(Map<String, Prop> byName, String name) {
        String key = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        Prop p = byName.get(key);
        if (p == null) byName.put(key, p = new Prop());
        return p;
    }

    static Map<String, Object> toMap(Object bean) {
        Map<String, Object> m = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, Prop> e : props(bean.getClass()).entrySet()) {
                Prop p = e.getValue();
                if (p.getter != null) m.put(e.getKey(), p.getter.invoke(bean));
                else if (p.field != null) m.put(e.getKey(), p.field.get(bean));
            }
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Could not serialize " + bean.getClass().getName(), ex);
        }
        return m;
    }

    static <T> T toBean(Map<?, ?> data, Class<T> c) {
        try {
            Constructor<T> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            T obj = ctor.newInstance();
            for (Map.Entry<String, Prop> e : props(c).entrySet()) {
                if (!data.containsKey(e.getKey())) continue;
                Prop p = e.getValue();
                Method setter = p.setter();
                Type t = setter != null ? setter.getGenericParameterTypes()[0] : p.field != null ? p.field.getGenericType() : null;
                if (t == null) continue;
                Object v = convert(data.get(e.getKey()), t);
                if (v == null && raw(t).isPrimitive()) continue;
                if (setter != null) setter.invoke(obj, v);
                else p.field.set(obj, v);
            }
            return obj;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Could not deserialize object of class " + c.getName(), ex);
        }
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) t).getRawType();
        return Object.class;
    }

    private static Type arg(Type t, int i) {
        return t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[i] : Object.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Type t) {
        Class<?> c = raw(t);
        if (v == null || c == Object.class) return copy(v);
        if (v instanceof Number) {
            Number n = (Number) v;
            // Numbers narrow here without any check, so 2.7 read into an int gives 2 and a Long
            // past the int range wraps; Firestore's bean mapping throws on such values instead.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
        }
        if (c == boolean.class) return (Boolean) v;
        if (c == Date.class && v instanceof Timestamp) return ((Timestamp) v).toDate();
        if (c.isEnum() && v instanceof String) return Enum.valueOf((Class<Enum>) c, (String) v);
        if (v instanceof List && c.isAssignableFrom(ArrayList.class)) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(convert(o, arg(t, 0)));
            return l;
        }
        if (v instanceof Map && c.isAssignableFrom(HashMap.class)) {
            Map<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), convert(e.getValue(), arg(t, 1)));
            return m;
        }
        if (v instanceof Map && !c.isInstance(v)) return toBean((Map<?, ?>) v, c);
        if (!c.isInstance(v)) {
            throw new RuntimeException("Could not convert a value of type " + v.getClass().getName() + " to " + c.getName());
        }
        return v;
    }
}
