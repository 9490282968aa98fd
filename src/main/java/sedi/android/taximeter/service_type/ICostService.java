/*
 * Contract shared by the tariff services: group and measure, condition texts, a settable cost, a
 * hash value, and a details string built from an Android context and currency code.
 */
package sedi.android.taximeter.service_type;

import android.content.Context;

import sedi.android.taximeter.enums.GroupServiceType;
import sedi.android.taximeter.enums.ParameterMeasure;

public interface ICostService {
    GroupServiceType GetGroupServiceType();

    String GetParameterConditions();


    String GetConditionsMeasure();

    ParameterMeasure GetParameterMeasure();

    double GetCost();

    void SetCost(double cost);

    int getHash();

    String GetDetails(Context context, String currencyCode);
}
