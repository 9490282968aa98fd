/*
 * Parses a tariff record string into raw parameters and builds from them one collection for each
 * kind of tariff service, keeping the string, the special services and the discount alongside.
 * While each collection is built, fill hands it to addGeoPoints, which gathers the enabled geo
 * conditions of its services into three shared lists: control points, geozone ids and coordinate
 * group ids. Everything is built in the constructor, and any exception from parsing or from a
 * collection constructor escapes it, so no half-filled wrapper is returned. Callers read the
 * results through getters; getGeozoneIds alone transforms its data, removing repeated ids.
 */
package sedi.android.taximeter;

import java.io.Serializable;
import java.util.Arrays;

import sedi.android.taximeter.parameters.GeoPointParameter;
import sedi.android.taximeter.parameters.RawTariffParameter;
import sedi.android.taximeter.parameters.ReturnTravelDiscountCollection;
import sedi.android.taximeter.service_collections.HourTravelCollection;
import sedi.android.taximeter.service_collections.MinimalCostRentCollection;
import sedi.android.taximeter.service_collections.MinimalCostTravelCollection;
import sedi.android.taximeter.service_collections.MinuteTravelCollection;
import sedi.android.taximeter.service_collections.MinuteWaitingCollection;
import sedi.android.taximeter.service_collections.OneTimeCostCollection;
import sedi.android.taximeter.service_collections.RateAllowanceCollection;
import sedi.android.taximeter.service_collections.RoundCostCollection;
import sedi.android.taximeter.service_collections.RoundDistanceCollection;
import sedi.android.taximeter.service_collections.RoundHoursCollection;
import sedi.android.taximeter.service_collections.ServiceCollectionBase;
import sedi.android.taximeter.service_collections.SupplementToCostCollection;
import sedi.android.taximeter.service_collections.TravelDistanceCollection;
import sedi.android.taximeter.service_type.IServiceConditions;
import sedi.android.utils.linq.QueryList;

public class TariffWrapper implements Serializable {

    /**
     * Control points of each scanned service whose geo-point condition is enabled, in scan order;
     * repeats are not removed.
     */
    private QueryList<GeoPointParameter> m_geoPoints;
    private HourTravelCollection m_hourTravelCollection;
    private MinimalCostRentCollection m_minimalCostRentCollection;
    private MinimalCostTravelCollection m_minimalCostTravelCollection;
    private MinuteTravelCollection m_minuteTravelCollection;
    private MinuteWaitingCollection m_minuteWaitingCollection;
    private OneTimeCostCollection m_oneTimeCostCollection;
    private RateAllowanceCollection m_rateAllowanceCollection;
    private RoundCostCollection m_roundCostCollection;
    private RoundDistanceCollection m_roundDistanceCollection;
    private RoundHoursCollection m_roundHoursCollection;
    private TravelDistanceCollection m_travelDistanceCollection;
    /**
     * Coordinate group ids taken from services; repeats are kept and the getter returns them as
     * stored.
     */
    private QueryList<String> m_geoPointsGroup = new QueryList<>();
    /**
     * Geozone ids in scan order, repeats included; they are collapsed only when getGeozoneIds
     * builds its array.
     */
    private final QueryList<Integer> m_geozoneIds = new QueryList<>();
    /**
     * Stays empty when the constructor receives a null array.
     */
    private QueryList<MobileSpecialService> m_specialServices = new QueryList<>();
    private ReturnTravelDiscountCollection m_travelDiscountCollection;
    private SupplementToCostCollection m_supplementToCostCollection;

    /**
     * Stored exactly as passed, null included.
     */
    private MobileDiscount m_discount;
    /**
     * The unparsed record, kept so callers can get the tariff back in its string form.
     */
    private String m_stringRecordTariff;

    /**
     * Fields that need no parsing are set first; the parameter list from GetTariffParameters is
     * used only during fill and is not kept.
     */
    public TariffWrapper(String stringRecordTariff, MobileSpecialService[] specialServices, MobileDiscount discount)
            throws Exception {
        m_stringRecordTariff = stringRecordTariff;
        if(specialServices != null) {
            m_specialServices.addAll(Arrays.asList(specialServices));
        }
        m_discount = discount;
        QueryList<RawTariffParameter> tariffParameters = RawTariffParameter.GetTariffParameters(
                stringRecordTariff);
        fill(tariffParameters);
    }

    /**
     * Getters hand out the wrapper's own objects, not copies, so changes a caller makes to a
     * returned list are seen by every other holder of this wrapper.
     */
    public QueryList<GeoPointParameter> getGeoPoints() {
        return m_geoPoints;
    }

    public HourTravelCollection getHourTravelCollection() {
        return m_hourTravelCollection;
    }

    public MinimalCostRentCollection getMinimalCostRentCollection() {
        return m_minimalCostRentCollection;
    }

    public MinimalCostTravelCollection getMinimalCostTravelCollection() {
        return m_minimalCostTravelCollection;
    }

    public MinuteTravelCollection getMinuteTravelCollection() {
        return m_minuteTravelCollection;
    }

    public MinuteWaitingCollection getMinuteWaitingCollection() {
        return m_minuteWaitingCollection;
    }

    public OneTimeCostCollection getOneTimeCostCollection() {
        return m_oneTimeCostCollection;
    }

    public RateAllowanceCollection getRateAllowanceCollection() {
        return m_rateAllowanceCollection;
    }

    public RoundCostCollection getRoundCostCollection() {
        return m_roundCostCollection;
    }

    public RoundDistanceCollection getRoundDistanceCollection() {
        return m_roundDistanceCollection;
    }

    public RoundHoursCollection getRoundHoursCollection() {
        return m_roundHoursCollection;
    }

    public TravelDistanceCollection getTravelDistanceCollection() {
        return m_travelDistanceCollection;
    }

    public QueryList<String> getGeoPointsGroup() {
        return m_geoPointsGroup;
    }

    public QueryList<MobileSpecialService> getSpecialServices() {
        return m_specialServices;
    }

    public MobileDiscount getDiscount() {
        return m_discount;
    }

    public ReturnTravelDiscountCollection getReturnTravelDiscountCollection() {
        return m_travelDiscountCollection;
    }

    public SupplementToCostCollection getSupplementToCostCollection() {
        return m_supplementToCostCollection;
    }

    /**
     * Ids are made distinct first, then unboxed one by one into a new array; for stored ids 5, 7,
     * 5 the result has two elements, 5 and 7. With no enabled geozone the array is empty, not
     * null.
     */
    public int[] getGeozoneIds() {
        QueryList<Integer> distinctGeozoneIds = m_geozoneIds.Distinct();

        int[] arr = new int[distinctGeozoneIds.size()];
        for (int i = 0; i < distinctGeozoneIds.size(); i++)
            arr[i] = distinctGeozoneIds.get(i);

        return arr;
    }

    /**
     * Every collection is built from the same parameter list and scanned right after it is built,
     * so the order of entries in the geo lists follows the order of the calls below. m_geoPoints
     * is replaced with a new list here, while the geozone and group lists keep what they hold;
     * since fill runs only from the constructor, all three start empty.
     */
    private void fill(QueryList<RawTariffParameter> tariffParameters) throws Exception {
        m_geoPoints = new QueryList<>();
        m_hourTravelCollection = new HourTravelCollection(tariffParameters);
        addGeoPoints(m_hourTravelCollection);

        m_minimalCostRentCollection = new MinimalCostRentCollection(tariffParameters);
        addGeoPoints(m_minimalCostRentCollection);

        m_minimalCostTravelCollection = new MinimalCostTravelCollection(tariffParameters);
        addGeoPoints(m_minimalCostTravelCollection);

        m_minuteTravelCollection = new MinuteTravelCollection(tariffParameters);
        addGeoPoints(m_minuteTravelCollection);

        m_minuteWaitingCollection = new MinuteWaitingCollection(tariffParameters);
        addGeoPoints(m_minuteWaitingCollection);

        m_oneTimeCostCollection = new OneTimeCostCollection(tariffParameters);
        addGeoPoints(m_oneTimeCostCollection);

        m_rateAllowanceCollection = new RateAllowanceCollection(tariffParameters);
        addGeoPoints(m_rateAllowanceCollection);

        m_roundCostCollection = new RoundCostCollection(tariffParameters);
        addGeoPoints(m_roundCostCollection);

        m_roundDistanceCollection = new RoundDistanceCollection(tariffParameters);
        addGeoPoints(m_roundDistanceCollection);

        m_roundHoursCollection = new RoundHoursCollection(tariffParameters);
        addGeoPoints(m_roundHoursCollection);

        m_travelDistanceCollection = new TravelDistanceCollection(tariffParameters);
        addGeoPoints(m_travelDistanceCollection);

        m_travelDiscountCollection = new ReturnTravelDiscountCollection(tariffParameters);
        addGeoPoints(m_travelDiscountCollection);

        m_supplementToCostCollection = new SupplementToCostCollection(tariffParameters);
        addGeoPoints(m_supplementToCostCollection);
    }

    /**
     * Items that do not implement IServiceConditions are skipped. For the rest, the point, geozone
     * and group parts of the mutex geo parameter are checked separately, so one service can add an
     * entry to all three lists, or to none.
     */
    private void addGeoPoints(ServiceCollectionBase serviceCollection) {
        for (Object service : serviceCollection)
            if (service instanceof IServiceConditions) {

                IServiceConditions serviceConditions = (IServiceConditions) service;
                if (serviceConditions.GetMutexGeoParameter().GetGeoPointParameter()
                        .IsEnabled()) // контрольные координаты есть
                    m_geoPoints.add(serviceConditions.GetMutexGeoParameter().GetGeoPointParameter());
                if (serviceConditions.GetMutexGeoParameter().GetGeozoneParameter()
                        .IsEnabled()) // геозона задана
                    m_geozoneIds.add(serviceConditions.GetMutexGeoParameter()
                            .GetGeozoneParameter().GetGeozoneId());
                if (serviceConditions.GetMutexGeoParameter().GetGeoPointGroupParameter()
                        .IsEnabled()) // сохраняем идентификаторы групп координат
                    // у услуги
                    m_geoPointsGroup.add(serviceConditions.GetMutexGeoParameter()
                            .GetGeoPointGroupParameter().GetGeoPointGroup());
            }
    }

    public String getStringRecordTariff() {
        return m_stringRecordTariff;
    }

}
