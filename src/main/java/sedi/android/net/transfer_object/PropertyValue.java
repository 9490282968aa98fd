/*
 * A single option of a Property, pairing a value id with its text.
 */
package sedi.android.net.transfer_object;

public class PropertyValue {

    private int ValueId;
    private String Value;

    public PropertyValue() {}

    public PropertyValue(int valueId, String value) {
        ValueId = valueId;
        Value = value;
    }

    public int getValueId() {
        return ValueId;
    }

    public String getValue() {
        return Value;
    }

    /**
     * String conversion yields only the value text, or null if it was never set.
     */
    @Override
    public String toString() {
        return getValue();
    }

}
