/*
 * Holds one car property set and builds a trimmed copy of it for saving. getPropertyList wraps the
 * Properties array in a QueryList on first use and caches it in PropertiesList, so a later
 * setProperties call does not change what that method returns. getPropertiesForSave validates
 * required properties before copying anything, and the copy carries only the set id and id pairs,
 * not the set name.
 */
package sedi.android.net.transfer_object;

import sedi.android.utils.linq.QueryList;

public class CarProperties {

    private int PropertySetId;
    private String PropertySetName;
    private Property[] Properties;
    /**
     * Lazily built view of Properties; stays null until getPropertyList is first called.
     */
    private QueryList<Property> PropertiesList;

    public void setPropertySetId(int propertySetId) {
        PropertySetId = propertySetId;
    }

    public void setProperties(Property[] properties) {
        Properties = properties;
    }

    public int getPropertySetId() {
        return PropertySetId;
    }

    public String getPropertySetName() {
        return PropertySetName;
    }

    public QueryList<Property> getPropertyList() {
        if (PropertiesList == null)
            PropertiesList = new QueryList<>(Properties);
        return PropertiesList;
    }


    public CarProperties getPropertiesForSave() throws IllegalArgumentException {
        CarProperties result = new CarProperties();
        result.setPropertySetId(getPropertySetId());
        QueryList<Property> resultProperties = new QueryList<>();
        // A negative selected value id counts as not selected, so any required property still at a
        // negative id makes the whole save fail with IllegalArgumentException.
        QueryList<Property> notSelectedProperties = getPropertyList().Where(m -> m.isPropertyRequired() && m.getSelectedValueId() < 0);
        if (!notSelectedProperties.isEmpty())
            throw new IllegalArgumentException("F\u00fcllen Sie bitte alle Pflichtfelder aus");
        // Only properties with a selected id of zero or more are kept, each reduced to its
        // property id and selected value id; optional unselected ones are dropped silently.
        for (Property p : getPropertyList().Where(m -> m.getSelectedValueId() >= 0)) {
            resultProperties.add(new Property(p.getPropertyId(), p.getSelectedValueId()));
        }
        result.setProperties(resultProperties.toArray(new Property[resultProperties.size()]));
        return result;
    }
}
