package sedi.tinytinarytormatter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * The project's binary serializer. Every value is written as a one-byte type tag and its body, in
 * BinaryConverter's byte order:
 * <pre>
 * NULL     -
 * BOOLEAN  1 byte           BYTE 1 byte        SHORT 2 bytes      CHAR 2 bytes
 * INT      4 bytes          LONG 8 bytes       FLOAT 4 bytes      DOUBLE 8 bytes
 * STRING   int32 length + UTF-8 (enums are written as their constant name)
 * DATETIME int64 milliseconds since 1970-01-01 UTC
 * BYTES    int32 length + raw bytes (a byte[])
 * ARRAY    int32 count + count values
 * OBJECT   STRING-body class name, int32 field count, then per field a STRING-body name and a value
 * </pre>
 * An object's fields are its instance fields and those of its superclasses (public or not),
 * except static, transient and synthetic ones and those marked IgnoreSerializationAttribute.
 * Because every value carries its tag, a value read into an Object-typed field comes back as the
 * exact box that was written (Integer, Long, Double, Boolean...), a String, a DateTime or a byte[];
 * arrays and objects come back as BinaryArray and BinaryObject, to be bound to a class later with
 * Deserialize. Fields are matched by name (exactly, else ignoring case); unknown names are
 * ignored and missing ones keep the value the class's no-argument constructor gave them.
 */
public final class TinyFormatter {
    private static final byte NULL = 0;
    private static final byte BOOLEAN = 1;
    private static final byte BYTE = 2;
    private static final byte SHORT = 3;
    private static final byte CHAR = 4;
    private static final byte INT = 5;
    private static final byte LONG = 6;
    private static final byte FLOAT = 7;
    private static final byte DOUBLE = 8;
    private static final byte STRING = 9;
    private static final byte DATETIME = 10;
    private static final byte BYTES = 11;
    private static final byte ARRAY = 12;
    private static final byte OBJECT = 13;

    /** Nesting deeper than this is taken for a reference cycle. */
    private static final int MAX_DEPTH = 64;

    private static final Map<Class<?>, Field[]> sFields = new ConcurrentHashMap<>();

    private TinyFormatter() {
    }

    public static byte[] Serialize(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value, 0);
        return out.toByteArray();
    }

    /**
     * Reads one value and binds it to cls (see the class comment).
     */
    public static Object Deserialize(byte[] data, Class<?> cls) {
        return bind(read(new ByteBufferWrapper(data), 0), cls);
    }

    /**
     * cls must be an array class (or Object, which returns the BinaryArray itself).
     */
    public static Object Deserialize(BinaryArray array, Class<?> cls) {
        if (cls == Object.class)
            return array;
        if (!cls.isArray())
            throw new IllegalArgumentException("An array can't be read as " + cls.getName());
        Class<?> component = cls.getComponentType();
        Object result = Array.newInstance(component, array.items.length);
        for (int i = 0; i < array.items.length; i++) {
            Object item = bind(array.items[i], component);
            if (item != null)
                Array.set(result, i, item);
        }
        return result;
    }

    /**
     * Creates cls and fills its fields from the object. For an interface, an abstract class or
     * Object, the class named by the writer is created when it is a subtype of cls.
     */
    public static Object Deserialize(BinaryObject object, Class<?> cls) {
        Class<?> target = cls;
        if (cls == Object.class || cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
            target = null;
            try {
                Class<?> named = Class.forName(object.typeName);
                if (cls.isAssignableFrom(named))
                    target = named;
            } catch (ClassNotFoundException ignored) {
            }
            if (target == null) {
                if (cls == Object.class)
                    return object;
                throw new IllegalArgumentException(object.typeName + " can't be read as " + cls.getName());
            }
        }
        Object instance = newInstance(target);
        try {
            for (Field field : fieldsOf(target)) {
                if (!object.has(field.getName()))
                    continue;
                Object value = bind(object.find(field.getName()), field.getType());
                // A null for a primitive field leaves its default.
                if (value != null || !field.getType().isPrimitive())
                    field.set(instance, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return instance;
    }

    /**
     * The constant of enumType whose name is name (exactly, else ignoring case); null when there
     * is none.
     */
    public static Object GetEnumByName(Class<?> enumType, String name) {
        if (name == null || !enumType.isEnum())
            return null;
        Object[] constants = enumType.getEnumConstants();
        for (Object constant : constants) {
            if (((Enum<?>) constant).name().equals(name))
                return constant;
        }
        for (Object constant : constants) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(name))
                return constant;
        }
        return null;
    }

    // ---------------------------------------------------------------- writing

    private static void write(ByteArrayOutputStream out, Object value, int depth) {
        if (depth > MAX_DEPTH)
            throw new IllegalStateException("Object graph too deep (cycle?)");
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write(BOOLEAN);
            put(out, BinaryConverter.ToBinary((boolean) (Boolean) value));
        } else if (value instanceof Byte) {
            out.write(BYTE);
            out.write((Byte) value);
        } else if (value instanceof Short) {
            out.write(SHORT);
            putShort(out, (Short) value);
        } else if (value instanceof Character) {
            out.write(CHAR);
            putShort(out, (short) (char) (Character) value);
        } else if (value instanceof Integer) {
            out.write(INT);
            put(out, BinaryConverter.ToBinary((int) (Integer) value));
        } else if (value instanceof Long) {
            out.write(LONG);
            put(out, BinaryConverter.ToBinary((long) (Long) value));
        } else if (value instanceof Float) {
            out.write(FLOAT);
            put(out, BinaryConverter.ToBinary((float) (Float) value));
        } else if (value instanceof Double) {
            out.write(DOUBLE);
            put(out, BinaryConverter.ToBinary((double) (Double) value));
        } else if (value instanceof String) {
            out.write(STRING);
            putString(out, (String) value);
        } else if (value instanceof Enum) {
            out.write(STRING);
            putString(out, ((Enum<?>) value).name());
        } else if (value instanceof DateTime) {
            out.write(DATETIME);
            put(out, BinaryConverter.ToBinary((DateTime) value));
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.write(BYTES);
            put(out, BinaryConverter.ToBinary(bytes.length));
            put(out, bytes);
        } else if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            out.write(ARRAY);
            put(out, BinaryConverter.ToBinary(length));
            for (int i = 0; i < length; i++)
                write(out, Array.get(value, i), depth + 1);
        } else {
            // A platform object (a collection, a Handler...) has no fields of its own to write.
            if (isPlatformClass(value.getClass()))
                throw new IllegalArgumentException("TinyFormatter can't write " + value.getClass().getName());
            Field[] fields = fieldsOf(value.getClass());
            out.write(OBJECT);
            putString(out, value.getClass().getName());
            put(out, BinaryConverter.ToBinary(fields.length));
            try {
                for (Field field : fields) {
                    putString(out, field.getName());
                    write(out, field.get(value), depth + 1);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void put(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static void putShort(ByteArrayOutputStream out, short value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static void putString(ByteArrayOutputStream out, String value) {
        byte[] bytes = BinaryConverter.ToBinary(value);
        put(out, BinaryConverter.ToBinary(bytes.length));
        put(out, bytes);
    }

    // ---------------------------------------------------------------- reading

    private static Object read(ByteBufferWrapper in, int depth) {
        if (depth > MAX_DEPTH)
            throw new IllegalArgumentException("Data nested too deep");
        byte tag = in.GetByte();
        switch (tag) {
            case NULL:
                return null;
            case BOOLEAN:
                return in.getBoolean();
            case BYTE:
                return in.GetByte();
            case SHORT:
                return readShort(in);
            case CHAR:
                return (char) readShort(in);
            case INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case FLOAT:
                return BinaryConverter.ToFloat(in.getBytes(4));
            case DOUBLE:
                return in.getDouble();
            case STRING:
                return readString(in);
            case DATETIME:
                return new DateTime(in.getLong());
            case BYTES:
                return in.getBytes(readLength(in));
            case ARRAY: {
                Object[] items = new Object[readLength(in)];
                for (int i = 0; i < items.length; i++)
                    items[i] = read(in, depth + 1);
                return new BinaryArray(items);
            }
            case OBJECT: {
                BinaryObject object = new BinaryObject(readString(in));
                int count = readLength(in);
                for (int i = 0; i < count; i++) {
                    String name = readString(in);
                    object.fields.put(name, read(in, depth + 1));
                }
                return object;
            }
            default:
                throw new IllegalArgumentException("Unknown type tag " + tag);
        }
    }

    /**
     * A length or count that can't fit in the bytes left is malformed data.
     */
    private static int readLength(ByteBufferWrapper in) {
        int length = in.getInt();
        if (length < 0 || length > in.getLength())
            throw new IllegalArgumentException("Bad length " + length);
        return length;
    }

    private static short readShort(ByteBufferWrapper in) {
        byte[] b = in.getBytes(2);
        return (short) ((b[0] & 0xFF) | (b[1] << 8));
    }

    private static String readString(ByteBufferWrapper in) {
        return BinaryConverter.ToString(in.getBytes(readLength(in)));
    }

    // ---------------------------------------------------------------- binding

    /**
     * Converts a decoded value to type. Object keeps the decoded form.
     */
    private static Object bind(Object value, Class<?> type) {
        if (value == null || type == Object.class)
            return value;
        if (value instanceof BinaryArray)
            return Deserialize((BinaryArray) value, type);
        if (value instanceof BinaryObject)
            return Deserialize((BinaryObject) value, type);
        if (type.isEnum())
            return GetEnumByName(type, value.toString());
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class)
            return toPrimitive(value, type);
        if (type == String.class)
            return value.toString();
        if (type == DateTime.class && value instanceof Number)
            return new DateTime(((Number) value).longValue());
        if (type.isInstance(value))
            return value;
        throw new IllegalArgumentException(value.getClass().getName() + " can't be read as " + type.getName());
    }

    private static Object toPrimitive(Object value, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean)
                return value;
            if (value instanceof Number)
                return ((Number) value).intValue() != 0;
            return Boolean.parseBoolean(value.toString());
        }
        if (type == char.class || type == Character.class) {
            if (value instanceof Character)
                return value;
            if (value instanceof Number)
                return (char) ((Number) value).intValue();
            String text = value.toString();
            return text.isEmpty() ? null : text.charAt(0);
        }
        Number number;
        if (value instanceof Number)
            number = (Number) value;
        else if (value instanceof Character)
            number = (int) (Character) value;
        else if (value instanceof Boolean)
            number = (Boolean) value ? 1 : 0;
        else
            number = Double.parseDouble(value.toString());
        if (type == int.class || type == Integer.class)
            return number.intValue();
        if (type == long.class || type == Long.class)
            return number.longValue();
        if (type == double.class || type == Double.class)
            return number.doubleValue();
        if (type == float.class || type == Float.class)
            return number.floatValue();
        if (type == short.class || type == Short.class)
            return number.shortValue();
        if (type == byte.class || type == Byte.class)
            return number.byteValue();
        throw new IllegalArgumentException(value.getClass().getName() + " can't be read as " + type.getName());
    }

    // ---------------------------------------------------------------- reflection

    private static Field[] fieldsOf(Class<?> cls) {
        Field[] cached = sFields.get(cls);
        if (cached != null)
            return cached;
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && !isPlatformClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(IgnoreSerializationAttribute.class))
                    continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        Field[] result = fields.toArray(new Field[0]);
        sFields.put(cls, result);
        return result;
    }

    /**
     * Platform and library base classes (Object, RealmObject...) contribute no fields.
     */
    private static boolean isPlatformClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("androidx.") || name.startsWith("io.realm.") || name.startsWith("kotlin.");
    }

    private static Object newInstance(Class<?> cls) {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            return allocateWithoutConstructor(cls);
        } catch (Exception e) {
            throw new IllegalStateException("Can't create " + cls.getName(), e);
        }
    }

    /**
     * For classes without a no-argument constructor: an instance with all fields at their
     * defaults, made through sun.misc.Unsafe (present on the JVM and on Android).
     */
    private static Object allocateWithoutConstructor(Class<?> cls) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
            return allocate.invoke(theUnsafe.get(null), cls);
        } catch (Exception e) {
            throw new IllegalStateException("Can't create " + cls.getName(), e);
        }
    }
}
