/*
 * Keeps a static, app-wide list of districts and answers whether a driver position meets a geozone
 * condition for one of them. FillDistricts replaces stored districts by id and drops cached
 * answers for those ids; IsConditionSatisfied checks a small cache keyed by district, condition
 * and position before testing the point against the district polygon, and caches what it computes.
 */
package sedi.android.taximeter.geo_tools;

import sedi.android.net.transfer_object.DistrictM;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.taximeter.enums.ConditionsUseGeozone;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;

public class DistrictHelper {
    /**
     * Holds at most one district per id, as FillDistricts removes the old one before adding.
     */
    private static final QueryList<DistrictM> m_districts = new QueryList<>();
    /**
     * Recent answers, oldest first; capped at 100 entries by AddCache.
     */
    private static final QueryList<DistrictCache> m_districtCaches = new QueryList<>();

    /**
     * A district arriving again replaces the stored one, and its cache entries go too, so answers
     * computed against the old polygon are not returned.
     */
    public static void FillDistricts(final DistrictM[] districts) {
        for (final DistrictM district : districts) {
            m_districts.RemoveAll(new IWhere<DistrictM>() {
                @Override
                public boolean Condition(DistrictM d) {
                    return d.DistrictId == district.DistrictId;
                }
            });
            m_districts.add(district);
            m_districtCaches.RemoveAll(new IWhere<DistrictCache>() {
                @Override
                public boolean Condition(DistrictCache c) {
                    return c.DistrictId == district.DistrictId;
                }
            });
        }
    }

    public static DistrictM[] GetAllDistricts() {
        return m_districts.toArray(new DistrictM[m_districts.size()]);
    }

    public static boolean IsConditionSatisfied(final int districtId, final ConditionsUseGeozone conditionsUseGeozone, final LatLong driverPosition) {
        // A hit needs the same district, the same condition and a position equal by
        // LatLong.Equals.
        DistrictCache districtCache = m_districtCaches.FirstOrDefault(new IWhere<DistrictCache>() {
            @Override
            public boolean Condition(DistrictCache districtCache) {
                return districtCache.ConditionsUseGeozone == conditionsUseGeozone
                    && districtCache.DistrictId == districtId
                    && districtCache.DriverPosition.Equals(driverPosition);
            }
        });

        if (districtCache != null)
            return districtCache.IsConditionSatisfied;

        DistrictM district = GetDistrictById(districtId);

        // An unknown id yields false and is not cached, so it is tested again after the district
        // is loaded.
        if (district == null)
            return false;

        boolean condition = conditionsUseGeozone.Equals(PointInObject(driverPosition, district));
        AddCache(new DistrictCache(districtId, conditionsUseGeozone, driverPosition, condition));

        return condition;
    }

    private static void AddCache(DistrictCache districtCache) {
        m_districtCaches.add(districtCache);
        // Adding the 101st entry removes the first one, keeping the list at 100.
        if (m_districtCaches.size() > 100)
            m_districtCaches.remove(0);

    }

    private static GeoPointStates PointInObject(LatLong pointCheck, DistrictM district) {
        // The border tolerance is compared with plain distance in coordinate units, not metres.
        return GeometryHelper.GetPointStateRelativelyToPolygon(district.Points, district.GetBounds(), pointCheck, 0.0018);
    }

    private static class DistrictCache {
        public int DistrictId;
        public ConditionsUseGeozone ConditionsUseGeozone;
        public LatLong DriverPosition;
        public boolean IsConditionSatisfied;

        public DistrictCache(int districtId, ConditionsUseGeozone conditionsUseGeozone, LatLong driverPosition, boolean isConditionSatisfied) {
            DistrictId = districtId;
            ConditionsUseGeozone = conditionsUseGeozone;
            DriverPosition = driverPosition;
            IsConditionSatisfied = isConditionSatisfied;
        }
    }

    public static DistrictM GetDistrictById(final int districtId) {
        return m_districts.FirstOrDefault(new IWhere<DistrictM>() {
            @Override
            public boolean Condition(DistrictM districtM) {
                return districtM.DistrictId == districtId;
            }
        });
    }

    public static String GetDistrictNameById(int id) {
        DistrictM district = GetDistrictById(id);
        // An unknown id gives an empty name rather than null.
        if (district == null)
            return "";

        return district.GetName();
    }
}
