/*
 * Describes a selectable property with a required flag, the chosen value id and its possible
 * PropertyValue entries, which getValues exposes as a QueryList.
 */
package sedi.android.net.transfer_object;

import sedi.android.utils.linq.QueryList;

public class Property {
    private String PropertyName;
    private boolean PropertyRequired;
    private int PropertyId;
    private int SelectedValueId;
    private PropertyValue[] Values;

    public Property() {}

    public Property(int propertyId, int selectedValueId) {
        PropertyId = propertyId;
        SelectedValueId = selectedValueId;
    }

    private QueryList<PropertyValue> ValueList;

    public int getPropertyId() {
        return PropertyId;
    }

    public String getPropertyName() {
        return PropertyName;
    }

    public boolean isPropertyRequired() {
        return PropertyRequired;
    }

    public int getSelectedValueId() {
        return SelectedValueId;
    }

    public void setSelectedValueId(int selectedValueId) {
        SelectedValueId = selectedValueId;
    }

    /**
     * Wraps the Values array on the first call and caches the wrapper. Later calls return the same
     * QueryList instance without rebuilding it.
     */
    public QueryList<PropertyValue> getValues() {
        if (ValueList == null) {
            ValueList = new QueryList<PropertyValue>(Values);
        }

        return ValueList;
    }

}
