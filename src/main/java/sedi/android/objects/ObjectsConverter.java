/*
 * Eagerly created singleton that turns the app's DisplayFilters into the MobileOrderDisplayFilters
 * object for the server. It copies the enabled flag, radius, type, time window, holding percent
 * and only-best flag in constructor order.
 */
package sedi.android.objects;

import sedi.android.objects.server_objects.MobileOrderDisplayFilters;
import sedi.android.utils.DisplayFilters;

public class ObjectsConverter {
	private static final ObjectsConverter ourInstance = new ObjectsConverter();

	public static ObjectsConverter getInstance() {
		return ourInstance;
	}

	private ObjectsConverter() {
	}

	public MobileOrderDisplayFilters DisplayFiltersToServer(DisplayFilters target) {
		MobileOrderDisplayFilters result = new MobileOrderDisplayFilters(target.isEnabled(), target.getRadius(), target.getType(),
					target.getMinTimeToOrder(), target.getMaxTimeToOrder(), target.getMaxHoldingPercent(), target.isOnlyBest());
		return result;
	}
}
