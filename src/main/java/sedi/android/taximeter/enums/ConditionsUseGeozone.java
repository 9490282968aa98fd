package sedi.android.taximeter.enums;

import sedi.android.taximeter.geo_tools.GeoPointStates;

public enum ConditionsUseGeozone {
    In, // точка должна быть хотябы раз в геозоне
    Out, // точка должна быть хотябы раз вне геозоны
    OnBorder;// точка должна быть хотябы на границе

    /**
     * Compares by matching name. Each condition matches only its own state, and a null state gives
     * false.
     */
    public boolean Equals(GeoPointStates state){
        if(this == In && state == GeoPointStates.In)
            return true;
        if(this == OnBorder && state ==GeoPointStates.OnBorder)
            return true;
        if(this == Out && state == GeoPointStates.Out)
            return true;
        return false;
    }
}
