/*
 * Lists the navigation apps MapManager can send a route to. The constant names are stored as the
 * NAVIGATION_TYPE preference, so renaming one makes saved choices fall back to Yandex. Google and
 * Yandex labels are localized; the others are fixed strings.
 */
package sedi.android.navigation;

import android.content.Context;

import ru.taxioptimal.driver.R;

public enum NavigationSystemType
{
	Yandex,
	Google,
	CityGuide,
	GeoNet,
	bGEO,
	MapsMe,
	DublGIS;

	public String getName(Context context)
	{
		switch(this)
		{
			case Google:
				return context.getString(R.string.GoogleMap);
			case Yandex:
				return context.getString(R.string.YandexNavigator);
			case CityGuide:
				return "CityGuide";
			case GeoNet:
				return "GeoNet";
			case bGEO:
				return "bGEO";
			case MapsMe:
				return "Maps Me";
			case DublGIS:
				return "2GIS";
		}

		return "";
	}
}
