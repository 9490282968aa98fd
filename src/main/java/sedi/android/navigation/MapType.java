/*
 * Lists the two map sources and gives each a label from the app's string resources.
 */
package sedi.android.navigation;

import android.content.Context;

import ru.taxioptimal.driver.R;

public enum MapType
{
	Osm,
	Google
	;
	
	public String getName(Context context)
	{
		switch(this)
		{
			case Google:
				return context.getString(R.string.GoogleMap);
			case Osm:
				return context.getString(R.string.OsmMap);
		}
		
		return "";
	}
}
