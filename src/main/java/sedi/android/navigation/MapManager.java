/*
 * Hands an order's route to an external navigation app chosen in preferences. runNavigation is the
 * entry point. On first use it asks whether to show the full route, and it stops with an alert on
 * an empty route. It then dispatches by navigation type to one builder per app. Each builder trims
 * the points by client status through getNeededPointByState, builds that app's intent or URI, and
 * starts it. If no app can handle it, the user is offered the store page. The singleton holds no
 * state; both choices persist in Prefs.
 */
package sedi.android.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.consts.ClientStatus;
import sedi.android.fabrics.BuildTypes;
import sedi.android.navigation.maps_me.MWMPoint;
import sedi.android.navigation.maps_me.MapsWithMeApi;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.orders.OrderManager;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.map_screen_activity.MainMapActivity;

public class MapManager
{
	private final static String GOOGLE_PACKAGE_NAME = "com.google.android.apps.maps";
	private final static String YANDEX_PACKAGE_NAME = "ru.yandex.yandexnavi";
	private final static String BGEO_PACKAGE_NAME = "net.probki.bgeo";
	private final static String CITYGUIDE_PACKAGE_NAME = "cityguide.probki.net";
	private final static String GEONET_PACKAGE_NAME = "net.probki.geonet";
	private final static String MAPSME_PACKAGE_NAME = "com.mapswithme.maps.pro";
	private final static String DUBLGIS_PACKAGE_NAME = "ru.dublgis.dgismobile";

	/**
	 * Created eagerly; the private constructor makes this the only instance.
	 */
	private static MapManager m_instance = new MapManager();

	public static MapManager getInstance()
	{
		return m_instance;
	}

	private MapManager()
	{
	}

	/**
	 * An empty preference is filled with a build-dependent default and saved. A stored name that
	 * matches no constant falls back to Yandex for this call only, leaving the bad value in Prefs.
	 */
	private NavigationSystemType getNavigationType()
	{
		String typeStr = Prefs.getString("NAVIGATION_TYPE");

		if (typeStr.isEmpty())
		{
			if (Application.isBuildType(BuildTypes.LiveTaxi))
				typeStr = NavigationSystemType.Google.name();
			else
				typeStr = NavigationSystemType.Yandex.name();

			Prefs.setValue("NAVIGATION_TYPE", typeStr);
		}

		NavigationSystemType type;

		try
		{
			type = NavigationSystemType.valueOf(typeStr);
		}
		catch (IllegalArgumentException e)
		{
			LogUtil.log(e);
			type = NavigationSystemType.Yandex;
		}

		return type;
	}

	public void showOnMap(Context context, int orderId)
	{
		context.startActivity(MainMapActivity.getIntentForBourseOrderById(context, orderId));
	}

	/**
	 * Uses the live client status only when this order is the current one. Any other order is
	 * treated as Free, which keeps every route point.
	 */
	public void runOrderNavigation(Context context, int orderId)
	{
		OrderManager manager = OrderManager.getInstance();
		MobileOrderInfo order = manager.getOrderById(orderId);
		ClientStatus status = ClientStatus.Free;

		if (manager.getCurrentOrderId() == order.getOrderId())
		{
			status = manager.getCurrentStatus();
		}

		LatLong[] route = order.GetRoute();

		runNavigation(context, status, route);
	}

	/**
	 * Without a saved SHOW_FULL_ROUTE choice, the dialog is shown first and its buttons store the
	 * choice and call back in here, so the second pass gets past this check. The empty-route check
	 * follows, so its early return also protects the point indexing in getNeededPointByState.
	 */
	public void runNavigation(Context context, ClientStatus status, LatLong... points)
	{
		if ( !Prefs.contains("SHOW_FULL_ROUTE"))
		{
			showSetSettingFullRouteDialog(context, status, points);
			return;
		}

		if (points == null || points.length == 0)
		{
			AlertMessage.show(context, R.string.route_not_found);
			return;
		}

		NavigationSystemType type = getNavigationType();

		// Every NavigationSystemType constant has a case; a new constant would do nothing here
		// until a case is added.
		switch (type)
		{
			case Google:
				buildRouteWithGoogleMap(context, points, status);
				break;
			case Yandex:
				buildWithYandexNavigator(context, points, status);
				break;
			case GeoNet:
				buildWithProbkiNet(context, points, status, GEONET_PACKAGE_NAME);
				break;
			case CityGuide:
				buildWithProbkiNet(context, points, status, CITYGUIDE_PACKAGE_NAME);
				break;
			case bGEO:
				buildWithProbkiNet(context, points, status, BGEO_PACKAGE_NAME);
				break;
			case MapsMe:
				buildWithMapsMe(context, points, status);
				break;
			case DublGIS:
				buildWithDublGIS(context, points, status);
				break;
		}
	}

	/**
	 * "Before filing" stores false, which limits the route to the first point while driving to the
	 * customer. "All points" stores true, which keeps the whole route.
	 */
	private void showSetSettingFullRouteDialog(Context context, ClientStatus status, LatLong... points)
	{
		new AlertDialog.Builder(context)
				.setMessage(R.string.build_route_setting_message)
				.setPositiveButton(R.string.before_filing, (dialog, which) -> {
					Prefs.setValue("SHOW_FULL_ROUTE", false);
					runNavigation(context, status, points);
				})
				.setNegativeButton(R.string.all_points, (dialog, which) -> {
					Prefs.setValue("SHOW_FULL_ROUTE", true);
					runNavigation(context, status, points);
				})
				.create()
				.show();
	}

	/**
	 * 2GIS takes coordinates longitude first. With one point it gets only a destination. With two
	 * or more it gets from point 0, to point 1, then to point 0 again, and points past index 1 are
	 * not sent.
	 */
	private void buildWithDublGIS(Context context, LatLong[] points, ClientStatus status)
	{
		try
		{
			points = getNeededPointByState(status, points);

			if (points.length == 0)
				return;

			final String routerType = "car";

			final Uri uri;

			if (points.length == 1) {
				uri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/"
						+ routerType + "/"
						+ String.format("to/%s,%s", points[0].Longitude, points[0].Latitude));
			} else {
				uri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/" + routerType + "/"
						+ String.format("from/%s,%s/to/%s,%s/to/%s,%s",
						points[0].Longitude, points[0].Latitude,
						points[1].Longitude, points[1].Latitude,
						points[0].Longitude, points[0].Latitude));
			}

			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage(DUBLGIS_PACKAGE_NAME);

			if (Utils.hasApplicationForIntent(context, intent))
			{
				context.startActivity(intent);
			}
			else
			{
				openGooglePlayForDownloadApp(context, DUBLGIS_PACKAGE_NAME);
			}
		} catch (Exception e) {
			LogUtil.log(e);
		}
	}

	/**
	 * Each point is labelled with the Address_ string and its position counted from 1, so three
	 * points become "… 1", "… 2" and "… 3".
	 */
	private void buildWithMapsMe(Context context, LatLong[] points, ClientStatus status)
	{
		if (MapsWithMeApi.isMapsWithMeInstalled(context))
		{
			points = getNeededPointByState(status, points);

			if (points.length == 0)
				return;

			MWMPoint[] mwmPoints = new MWMPoint[points.length];

			for (int i = 0; i < points.length; i++)
			{
				mwmPoints[i] = new MWMPoint(points[i].Latitude, points[i].Longitude, context.getString(R.string.Address_) + " " + (i + 1));
			}

			MapsWithMeApi.showPointsOnMap(context, null, mwmPoints);
		}
		else
		{
			openGooglePlayForDownloadApp(context, MAPSME_PACKAGE_NAME);
		}
	}

	/**
	 * Whether an app handles the intent is checked before any points are trimmed. The route goes
	 * as one text command with the point count and each latitude and longitude.
	 */
	private void buildWithProbkiNet(Context context, LatLong[] points, ClientStatus status, String packageNameId)
	{
		try
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
			intent.setPackage(packageNameId);

			if (Utils.hasApplicationForIntent(context, intent))
			{
				points = getNeededPointByState(status, points);

				if (points.length == 0)
					return;

				String text = "cgcmd delroute setroute " + points.length;

				for (int i = 0; i < points.length; i++)
				{
					LatLong point = points[i];
					// Locale.ENGLISH keeps a dot as the decimal separator whatever the device
					// locale; for example 55.75, 37.61 becomes " 55.750000 37.610000".
					text += String.format(Locale.ENGLISH, " %f %f", point.Latitude, point.Longitude);
				}

				intent.putExtra(Intent.EXTRA_TEXT, text);
				context.startActivity(intent);
			}
			else
			{
				openGooglePlayForDownloadApp(context, packageNameId);
			}
		}
		catch (Exception e)
		{
			LogUtil.log(e);
		}
	}

	/**
	 * A SecurityException shows its message to the user, while any other failure is only logged.
	 */
	private void buildWithYandexNavigator(Context context, LatLong[] points, ClientStatus status)
	{
		try
		{
			Uri.Builder builder = Uri.parse("yandexnavi://build_route_on_map?client=023").buildUpon();

			points = getNeededPointByState(status, points);

			if (points.length == 0)
				return;

			// One point is the destination. With more, the last point is the destination and the
			// earlier ones become numbered via points; three points give lat_to/lon_to from point
			// 2, via_0 from point 0 and via_1 from point 1.
			if (points.length == 1)
			{
				builder.appendQueryParameter("lat_to", String.valueOf(points[0].Latitude));
				builder.appendQueryParameter("lon_to", String.valueOf(points[0].Longitude));
			}
			else {
				LatLong last = points[points.length - 1];

				builder.appendQueryParameter("lat_to", String.valueOf(last.Latitude));
				builder.appendQueryParameter("lon_to", String.valueOf(last.Longitude));

				for (int i = 0; i < points.length - 1; i++)
				{
					builder.appendQueryParameter("lat_via_" + i, String.valueOf(points[i].Latitude));
					builder.appendQueryParameter("lon_via_" + i, String.valueOf(points[i].Longitude));
				}
			}

			// The signature covers the URI as built so far and is appended afterwards, so no query
			// parameter may be added after it.
			String sign = Utils.sha256rsa(Prefs.getString("YANDEX_NAVIGATOR_KEY"), builder.toString());

			builder.appendQueryParameter("signature", sign);

			final Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
			intent.setPackage(YANDEX_PACKAGE_NAME);

			LogUtil.log(LogUtil.INFO, builder.toString());

			if (Utils.hasApplicationForIntent(context, intent))
			{
				context.startActivity(intent);
			}
			else
			{
				openGooglePlayForDownloadApp(context, YANDEX_PACKAGE_NAME);
			}
		}
		catch (SecurityException e)
		{
			AlertMessage.show(context, e.getMessage());
		}
		catch (Exception e)
		{
			LogUtil.log(e);
		}
	}

	/**
	 * Builds a maps.google.com URL whose first point is daddr= and whose later points are joined
	 * with +to:. The intent targets the Maps activity by explicit class name.
	 */
	private void buildRouteWithGoogleMap(Context context, LatLong[] points, ClientStatus status)
	{
		try
		{
			StringBuilder builder = new StringBuilder();

			builder.append("http://maps.google.com/maps?");

			points = getNeededPointByState(status, points);

			if (points.length == 0)
				return;

			for (int i = 0; i < points.length; i++)
			{
				builder.append(i == 0 ? "daddr=" : "+to:");
				builder.append(points[i].Latitude);
				builder.append(",");
				builder.append(points[i].Longitude);
			}

			Uri uri = Uri.parse(builder.toString());

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setClassName(GOOGLE_PACKAGE_NAME, "com.google.android.maps.MapsActivity");

			if (Utils.hasApplicationForIntent(context, intent))
			{
				context.startActivity(intent);
			}
			else
			{
				openGooglePlayForDownloadApp(context, GOOGLE_PACKAGE_NAME);
			}
		}
		catch (Exception e)
		{
			LogUtil.log(e);
		}
	}

	private void openGooglePlayForDownloadApp(Context context, String packageName)
	{
		AlertMessage.show(
				context,
				context.getString(R.string.msg_NeedAppFromMarker),
				null,
				true,
				new UserChoiseListener()
				{
					@Override
					public void OnOkClick()
					{
						super.OnOkClick();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + packageName));

						if (!Utils.hasApplicationForIntent(context, intent))
						{
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
						}

						context.startActivity(intent);
					}
				},
				new int[]{R.string.Yes, R.string.No}
		);
	}

	/**
	 * Free keeps every point. InWay and NearCustomer keep only the first point unless the full
	 * route is chosen. Any other status drops the first point, so three points become two and a
	 * single point becomes an empty array, which the builders treat as nothing to show. The caller
	 * has already rejected empty input, which points[0] and points.length - 1 rely on.
	 */
	private LatLong[] getNeededPointByState(ClientStatus status, LatLong[] points)
	{
		boolean isShowFullRoute = isShowFullRoute();
		switch (status)
		{
			case Free:
				break;
			case InWay:
			case NearCustomer:
				if (!isShowFullRoute)
				{
					points = new LatLong[]{points[0]};
				}
				break;
			default:
				LatLong[] latLongs = new LatLong[points.length - 1];
				for (int i = 0; i < points.length; i++)
				{
					if (i != 0)
						latLongs[i - 1] = points[i];
				}
				return latLongs;
		}

		return points;
	}

	/**
	 * A missing preference counts as false.
	 */
	private boolean isShowFullRoute()
	{
		return Prefs.contains("SHOW_FULL_ROUTE") && Prefs.getBool("SHOW_FULL_ROUTE");
	}
}
