package sedi.tinytinarytormatter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object read by TinyFormatter without a target class (a value in an Object-typed slot such
 * as RemoteCommand.Result): the writer's class name and the field values by name, each value in
 * its decoded form (boxed primitive, String, DateTime, byte[], BinaryArray, BinaryObject or null).
 * TinyFormatter.Deserialize(BinaryObject, Class) binds it to a class later.
 */
public final class BinaryObject {
    final String typeName;
    final Map<String, Object> fields = new LinkedHashMap<>();

    BinaryObject(String typeName) {
        this.typeName = typeName;
    }

    /**
     * The value stored under name, matched exactly first and then ignoring case.
     */
    Object find(String name) {
        if (fields.containsKey(name))
            return fields.get(name);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name))
                return entry.getValue();
        }
        return null;
    }

    boolean has(String name) {
        if (fields.containsKey(name))
            return true;
        for (String key : fields.keySet()) {
            if (key.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "BinaryObject " + typeName + fields;
    }
}
