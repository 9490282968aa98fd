/*
 * Cost service that also exposes a HistoryValues object through one getter.
 */
package sedi.android.taximeter.service_type;

import sedi.android.taximeter.HistoryValues;

public interface IAccumulativeService extends ICostService
{
    HistoryValues GetHistoryValues();
}
