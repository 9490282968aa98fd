package sedi.android.taximeter.enums;

/**
 * Where a point must have been relative to a control-point zone.
 */
public enum ConditionsUseGeoPoint {
    In, // точка должна быть хотябы раз внутри
    Out, // точка должна быть хотябы раз вне зоны
    Through // точка должна быть хотябы раз внутри и за пределами зоны
}
