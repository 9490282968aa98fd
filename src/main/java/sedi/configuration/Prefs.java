/*
 * Keeps the app's settings in the default SharedPreferences and gives static, typed access to
 * them. init must run before any other call: it binds the shared store, seeds defaults for missing
 * keys, applies one-time brand changes on first launch and, for one build type, resets the server
 * address. Values are written through setValue or setValues, which store each one as its
 * String.valueOf text. The typed getters parse that text back through getString, and on a parse
 * failure most of them write a zero or false under the key and return it.
 */
package sedi.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Random;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.utils.LogUtil;

/** класс-контейнер настроек приложения.
 * */
public class Prefs {
	/**
	 * Shared by every method and null until init assigns it; calls made before init fail inside
	 * their try blocks and return their fallback values.
	 */
	private static SharedPreferences mSharedPreferences;

	/**
	 * Order matters here: the store is bound first, then defaults are seeded, and only then is
	 * FIRST_LAUNCH_3 read, because on a fresh store that flag exists only after
	 * initDefaultPreference writes it.
	 */
	public static void init(Context applicationContext) {
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
    	initDefaultPreference(applicationContext);

		// On a fresh install this reads the "true" just seeded, so the brand corrections run once;
		// writing false afterwards makes every later init skip them.
		boolean isFirstLaunch = getBool("FIRST_LAUNCH_3");
		if(isFirstLaunch) {
			correctSettingsForBrand(Application.BUILD_TYPE);
			setValue("FIRST_LAUNCH_3", false);
		}

		// Runs on every init, not just the first, so for this build any SERVER_ADDRESS saved since
		// is replaced with the resource value each time.
		if(Application.isBuildType(BuildTypes.MyTaxiPro))
		{
			setValue("SERVER_ADDRESS", applicationContext.getString(R.string.server_name));
		}
    }
	
	/**
	 * Runs after the defaults are seeded, so its values replace them. For Bonus, AUTOADD_ON_LIST
	 * goes from "true" to "false" and ORDER_SORT_TYPE from "0" to "4"; other build types keep the
	 * defaults.
	 */
	private static void correctSettingsForBrand(BuildTypes buildType)
	{
		switch (buildType)
		{
			case Bonus:
				setValue("AUTOADD_ON_LIST", false);
				setValue("ORDER_SORT_TYPE", 4);
				break;
			default:
				break;
		}
	}
	
    /**
     * Most keys are written only when absent, so values the user or server already saved survive
     * each init; a few keys below are handled differently.
     */
    private static void initDefaultPreference(Context applicationContext){
    	// These two are written without a contains check, so every init resets them to "false" and
    	// "" whatever was saved before.
    	setValue("DEVELOPER_MODE", "false");
        setValue("API_KEY","");

        if(!mSharedPreferences.contains("KEY_CALL_DEFAULT")){
        	setValue("KEY_CALL_DEFAULT", false);
        }
        
        if(!mSharedPreferences.contains("KEY_SMS_DEFAULT")){
        	setValue("KEY_SMS_DEFAULT", false);
        }
        
        if(!mSharedPreferences.contains("KEY_SHOW_DIALOG")){
        	setValue("KEY_SHOW_DIALOG", true);
        }

		if(!mSharedPreferences.contains("SERVER_ADDRESS")){
			setValue("SERVER_ADDRESS", applicationContext.getString(R.string.server_name));
		}

    	if(!mSharedPreferences.contains("SEDI_API_URL")){
    		setValue("SEDI_API_URL", applicationContext.getString(R.string.server_name));
    	}
    	
        if(!mSharedPreferences.contains("SERVER_PORT")){
        	setValue("SERVER_PORT", "4020");
        }
        
        if(!mSharedPreferences.contains("GPS_INTERVAL")){
        	setValue("GPS_INTERVAL", "20");
        }
        
        // Seeded empty only so the generation step at the end of this method finds an empty value
        // and replaces it.
        if(!mSharedPreferences.contains("UNIQUE_NUMBER")){
        	setValue("UNIQUE_NUMBER", "");
        }
        
        if(!mSharedPreferences.contains("VOLUME")){
        	setValue("VOLUME", "5");
        }
        
        if(!mSharedPreferences.contains("LANGUAGE")){
        	setValue("LANGUAGE", applicationContext.getString(R.string.default_lang));
        }
        
        if(!mSharedPreferences.contains("AUTO_CONNECT")){
        	setValue("AUTO_CONNECT", "true");
        }
        
        if(!mSharedPreferences.contains("BLUETOOTH_ID")){
        	setValue("BLUETOOTH_ID", "");
        }
        
        if(!mSharedPreferences.contains("SOUND")){
        	setValue("SOUND", "true");
        }
        
        if(!mSharedPreferences.contains("SOUND_NOTIFYCATION")){
        	setValue("SOUND_NOTIFYCATION", "false");
        }
        
        if(!mSharedPreferences.contains("COUNTRY")){
        	setValue("COUNTRY", "russia");
        }
        
        if(!mSharedPreferences.contains("CITY")){
        	setValue("CITY", "");
        }
        
        if(!mSharedPreferences.contains("STREET")){
        	setValue("STREET", "");
        }
        
        if(!mSharedPreferences.contains("HOUSENUMBER")){
        	setValue("HOUSENUMBER", "");
        }
        
        if(!mSharedPreferences.contains("POSTCODE")){
        	setValue("POSTCODE", "");
        }
        
        if(!mSharedPreferences.contains("OBJECTNAME")){
        	setValue("OBJECTNAME", "");
        }
        
        if(!mSharedPreferences.contains("AUTO_GPS_CONNECT")){
        	setValue("AUTO_GPS_CONNECT", "true");
        }
        
        if(!mSharedPreferences.contains("FILTER_BY_WORKING_TIME")){
        	setValue("FILTER_BY_WORKING_TIME", "false");
        }
        
        if(!mSharedPreferences.contains("USE_GEODATA")){
        	setValue("USE_GEODATA", "false");
        }
        
        if(!mSharedPreferences.contains("GEODATA_RADIUS")){
        	setValue("GEODATA_RADIUS", "10");
        }
        
        if(!mSharedPreferences.contains("MAX_ORDER_COUNT")){
        	setValue("MAX_ORDER_COUNT", "10");
        }
        
        if(!mSharedPreferences.contains("LOCATION_TYPE")){
        	setValue("LOCATION_TYPE", "Address");
        }
        
        if(!mSharedPreferences.contains("LOCATION_SAVED_CHOISE")){
        	setValue("LOCATION_SAVED_CHOISE", "");
        }
        
        if(!mSharedPreferences.contains("AUTO_AUTHORIZATION")){
        	setValue("AUTO_AUTHORIZATION", "true");
        }
        
        if(!mSharedPreferences.contains("PARKING_LOCATION")){
        	setValue("PARKING_LOCATION", "");
        }
        
        if(!mSharedPreferences.contains("NIGHT_MODE")){
        	setValue("NIGHT_MODE", "true");
        }
        
        if(!mSharedPreferences.contains("AUTO_MOVE_BOURSE_PAGE")){
        	setValue("AUTO_MOVE_BOURSE_PAGE", "false");
        }
        
        if(!mSharedPreferences.contains("FONT_SIZE")){
        	setValue("FONT_SIZE", "3");
        }
        
        if(!mSharedPreferences.contains("BUTTON_FONT_SIZE")){
        	setValue("BUTTON_FONT_SIZE", "3");
        }
        
        if(!mSharedPreferences.contains("DISTANCE_ON_ROADS")){
			setValue("DISTANCE_ON_ROADS", "true");
        }
        
        if(!mSharedPreferences.contains("SHOW_OFFER_WINDOW"))
        {
        	setValue("SHOW_OFFER_WINDOW", "");
        }
        
        if(!mSharedPreferences.contains("AUCTION_NOTIFICATION")){
        	setValue("AUCTION_NOTIFICATION", "true");
        }

		if(!mSharedPreferences.contains("ORDER_SORT_TYPE")){
			setValue("ORDER_SORT_TYPE", "0");
        }

		if(!mSharedPreferences.contains("ORDER_SORT_TYPE_LAST")){
			setValue("ORDER_SORT_TYPE_LAST", "0");
		}

        if(!mSharedPreferences.contains("AUTOCOMPLETE_OBJECT")){
        	setValue("AUTOCOMPLETE_OBJECT", "");
        }
        
        if(!mSharedPreferences.contains("AUTOCOMPLETE_POSTCODE")){
        	setValue("AUTOCOMPLETE_POSTCODE", "");
        }
        
        if(!mSharedPreferences.contains("AUTOCOMPLETE_STREET")){
        	setValue("AUTOCOMPLETE_STREET", "");
        }
        
        if(!mSharedPreferences.contains("AUTOCOMPLETE_CITY")){
        	setValue("AUTOCOMPLETE_CITY", "");
        }
        
        if(!mSharedPreferences.contains("ALL_ORDER_SOUND")){
        	setValue("ALL_ORDER_SOUND", "true");
        }
        
        if(!mSharedPreferences.contains("APPOINTED_ORDER_SOUND")){
        	setValue("APPOINTED_ORDER_SOUND", "true");
        }
        
        if(!mSharedPreferences.contains("CHAT_SOUND")){
        	setValue("CHAT_SOUND", "true");
        }

        if(!mSharedPreferences.contains("SOUND_GREETING_ENABLED")){
        	setValue("SOUND_GREETING_ENABLED", "false");
        }

        if(!mSharedPreferences.contains("SOUND_THANKS_ENABLED")){
        	setValue("SOUND_THANKS_ENABLED", "false");
        }

        if(!mSharedPreferences.contains("30")){
        	setValue("30", "30");
        }

        if(!mSharedPreferences.contains("AUTH_ACTIVE_TAB")){
        	setValue("AUTH_ACTIVE_TAB", "0");
        }
        
        if(!mSharedPreferences.contains("AUTOADD_ON_LIST")){
        	setValue("AUTOADD_ON_LIST", "true");
        }
        
        if(!mSharedPreferences.contains("COUNTDOWN_TIME_IN_SEC")){
        	setValue("COUNTDOWN_TIME_IN_SEC", "5");
        }
        
        if(!mSharedPreferences.contains("PLATE_BGCOLOR")){
        	setValue("PLATE_BGCOLOR", "-1");
        }
        
        if(!mSharedPreferences.contains("PLATE_FONTCOLOR")){
        	setValue("PLATE_FONTCOLOR", "-16777216");
        }
        
        if(!mSharedPreferences.contains("PLATE_TEXT")){
        	setValue("PLATE_TEXT", "");
        }
        
        if(!mSharedPreferences.contains("PLATE_TEXTSIZE")){
        	setValue("PLATE_TEXTSIZE", "50");
        }
        
        if(!mSharedPreferences.contains("MAP_TYPE_1")){
        	setValue("MAP_TYPE_1", "");
        }

		if(!mSharedPreferences.contains("PROPERTY_SMS_AUTH_TYPE")){
			setValue("PROPERTY_SMS_AUTH_TYPE", "false");
		}

		if(!mSharedPreferences.contains("PROPERTY_SHOW_FORCED_TAXIMETER_ORDER_DIALOG")){
			setValue("PROPERTY_SHOW_FORCED_TAXIMETER_ORDER_DIALOG", "false");
		}
		
        if(!mSharedPreferences.contains("PAYMENT_MANAGER_MAIL")){
			setValue("PAYMENT_MANAGER_MAIL", "");
        }

        if(!mSharedPreferences.contains("PAYMENT_MANAGER_PHONE")){
			setValue("PAYMENT_MANAGER_PHONE", "");
        }

        if(!mSharedPreferences.contains("PAYMENT_MANAGER_WORK_TIME")){
			setValue("PAYMENT_MANAGER_WORK_TIME", "");
        }

		if(!mSharedPreferences.contains("CHANGE_ROUTE_DISTANCE")){
			setValue("CHANGE_ROUTE_DISTANCE", "0.2");
		}

		if(!mSharedPreferences.contains("NEXT_UPDATE_TIME")){
			setValue("NEXT_UPDATE_TIME", "0");
		}

		if(!mSharedPreferences.contains("SHOW_TAXIMETER_ON_START")){
			setValue("SHOW_TAXIMETER_ON_START", true);
		}

		if(!mSharedPreferences.contains("IGNORE_AUCTION")){
			setValue("IGNORE_AUCTION", false);
		}

		if(!mSharedPreferences.contains("GPS_FILTER_RADIUS")){
			setValue("GPS_FILTER_RADIUS", "60");
		}

		if(!mSharedPreferences.contains("QIWI_WALLET_PAYMENT_PHONE")){
			setValue("QIWI_WALLET_PAYMENT_PHONE", "");
		}
		
		if(!mSharedPreferences.contains("USE_SHORT_SETTINGS")){
			// Taken from a boolean resource and stored as the text "true" or "false", like every
			// other value here.
			setValue("USE_SHORT_SETTINGS", applicationContext.getResources().getBoolean(R.bool.use_short_setting));
		}

		if(!mSharedPreferences.contains("DISPLAY_FILTER")){
			setValue("DISPLAY_FILTER", "");
		}

		if(!mSharedPreferences.contains("DISPLAY_FILTER_INDIVIDUAL")){
			setValue("DISPLAY_FILTER_INDIVIDUAL", "");
		}

		if(!mSharedPreferences.contains("DISTANCE_FROM_ORDER_LAST_POINT")){
			setValue("DISTANCE_FROM_ORDER_LAST_POINT", "false");
		}

		if(!mSharedPreferences.contains("CURRENCY")){
			setValue("CURRENCY", "РУБ");
		}
		
		if(!mSharedPreferences.contains("USE_NAVI_ON_TAKE_ORDER")){
			setValue("USE_NAVI_ON_TAKE_ORDER", true);
		}
		
		if(!mSharedPreferences.contains("PROPERTY_SHOW_ORDER_ABOVE_OTHER_WINDOWS")) {
			setValue("PROPERTY_SHOW_ORDER_ABOVE_OTHER_WINDOWS", true);
		}

		if(!mSharedPreferences.contains("EASY_SETTINGS_VERSION")) {
			setValue("EASY_SETTINGS_VERSION", -1);
		}

		// Only ever seeded as true here; init reads it and sets it to false after the brand
		// corrections.
		if(!mSharedPreferences.contains("FIRST_LAUNCH_3")) {
			setValue("FIRST_LAUNCH_3", true);
		}

		// Unlike the keys above, these two follow the resource: they are rewritten whenever the
		// stored flag differs from the resource boolean, so a changed resource takes effect on the
		// next init. A missing key short-circuits the condition and is written without being read.
		if(!mSharedPreferences.contains("SHOW_ADD_BALANCE") ||
				getBool("SHOW_ADD_BALANCE") != applicationContext.getResources().getBoolean(R.bool.showAddBalance)) {
			setValue("SHOW_ADD_BALANCE", applicationContext.getResources().getBoolean(R.bool.showAddBalance));
		}
		if(!mSharedPreferences.contains("SHOW_ADD_CARDS") ||
				getBool("SHOW_ADD_CARDS") != applicationContext.getResources().getBoolean(R.bool.showAddCards)) {
			setValue("SHOW_ADD_CARDS", applicationContext.getResources().getBoolean(R.bool.showAddCards));
		}

		// A fresh install reaches this point with the empty seed from above and gets a generated
		// ID; a non-empty stored value is kept, so the ID persists across launches.
		String key = "UNIQUE_NUMBER";
		String uniqueNumber = mSharedPreferences.getString(key, "");
		if(uniqueNumber.equals("")) {
			setValue(key, createAppUniqueID());
		}

		if(!mSharedPreferences.contains("SHOW_MSG_CASHLESS_TO_CARD")) {
			setValue("SHOW_MSG_CASHLESS_TO_CARD", true);
		}

		if(!mSharedPreferences.contains("SHOW_MSG_CASHLESS_NO_CARD")) {
			setValue("SHOW_MSG_CASHLESS_NO_CARD", true);
		}

		if(!mSharedPreferences.contains("USE_WEBSOCKETS")) {
			setValue("USE_WEBSOCKETS", true);
		}

		if(!mSharedPreferences.contains("CHECK_BACKGROUND_LOCATION")){
			setValue("CHECK_BACKGROUND_LOCATION", true);
		}
}

	/**
	 * Builds a 48-character string. Each character is drawn from a 36-symbol table of uppercase
	 * letters followed by the digits, using a new Random for each call.
	 */
	private static String createAppUniqueID() {
		Random rand = new Random();
		String uniqueID = "";
		char[] db = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','0','1','2','3','4','5','6','7','8','9'};

		for (int i = 0; i < 48; i++)
		{
			// The random int is made non-negative and reduced modulo 36 to index the table. For
			// example, -1000 becomes 1000, and 1000 % 36 = 28, which selects '2'.
			int rz = Math.abs(rand.nextInt()) % 36;
			uniqueID += db[rz];
		}

		return uniqueID;
	}

	/**
	 * A missing key reads as "", which fails to parse, as does text like "abc"; in either case "0"
	 * is stored under the key, the exception is logged and 0 is returned.
	 */
	public static int getInt(String key){
    	try {
			return Integer.parseInt(getString(key));
		}
		catch(Exception e)
		{
			LogUtil.log(e);
			setValue(key, 0);
			return 0;
		}
    }
	
	/**
	 * Both handlers store "0" and return 0, but a NumberFormatException, which includes a missing
	 * key's "", is not logged; only other exceptions are.
	 */
	public static long getLong(String key){
    	try {
			return Long.parseLong(getString(key));
		}
		catch(NumberFormatException e)
		{
			setValue(key, 0);
			return 0;
		}
		catch(Exception e)
		{
			LogUtil.log(e);
			setValue(key, 0);
			return 0;
		}
    }
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case and does not throw on other
	 * text. So a missing key or a value like "yes" reads as false without anything being written
	 * back.
	 */
	public static boolean getBool(String key){
    	try {
			return Boolean.parseBoolean(getString(key));
		}
		catch(Exception e)
		{
			LogUtil.log(e);
			setValue(key, false);
			return false;
		}
    }
	
	/**
	 * Missing keys read as "" rather than null, which the numeric getters rely on to fall into
	 * their parse-failure path.
	 */
	public static String getString(String key)
	{
		try {
            // The key is matched ignoring case. A missing LANGUAGE reads as "ru" instead of "", a
            // stored "iw" in any case reads as "he", and any other value is returned as stored.
            if(key.equalsIgnoreCase("LANGUAGE")) {
                if (mSharedPreferences.contains(key))
                    if(mSharedPreferences.getString(key, "").equalsIgnoreCase("iw"))
                        return "he";
                    else
                        return mSharedPreferences.getString(key, "");
                else
                    return "ru";
            }
			// SharedPreferences.getString throws ClassCastException if the key holds a non-String
			// value written by other code, and the store is null before init. Both cases are
			// logged and "" is returned.
			if(mSharedPreferences.contains(key))
				return mSharedPreferences.getString(key, "");
			else
				return "";
		}
		catch(Exception e)
		{
			LogUtil.log(e);

			return "";
		}
    }
	
	/**
	 * Parses a float despite the method name. A missing or non-numeric value stores "0.0" (the
	 * text of 0.0f) and returns 0.0f.
	 */
	public static float getDouble(String key){
    	try {
			return Float.parseFloat(getString(key));
		}
		catch(Exception e)
		{
			LogUtil.log(e);
			setValue(key, 0.0f);
			return 0.0f;
		}
    }
	
	/**
	 * Every value becomes text via String.valueOf: true becomes "true", 4 becomes "4" and null
	 * becomes "null". commit writes synchronously and returns whether it succeeded, and any
	 * exception is logged and turned into false.
	 */
	public static boolean setValue(String key, Object value){
        try{
        	LogUtil.log(LogUtil.INFO, "Save shared key: %s, value: %s", key, value);

			final SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(key, String.valueOf(value));
			return editor.commit();
        }catch(Exception e){
        	LogUtil.log(e);
        }
        return false;
    }

    /**
     * All entries go through one editor and one commit, so they are written as a batch with a
     * single result. A null map returns false without touching the store.
     */
    public static boolean setValues(Map<String, Object> values) {
    	if(values == null) return false;

        try{
            final SharedPreferences.Editor editor = mSharedPreferences.edit();

            for(Map.Entry<String, Object> entry : values.entrySet()) {
                editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }

            return editor.commit();
        }catch(Exception e){
            LogUtil.log(e);
        }
        return false;
    }
	
	/**
	 * Removes the key through its own commit and returns that commit's result; any exception is
	 * logged and turned into false.
	 */
	public static boolean remove(String key){
        try{
			final SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.remove(key);
			return editor.commit();
        }catch(Exception e){
        	LogUtil.log(e);
        }
        return false;
    }

	public static boolean contains(String key) {
    	// Passing null means the two-argument overload only checks the key and never writes.
    	return contains(key, null);
	}

	/** Saves newValue under key when the key is missing; returns whether it was present before. */
	public static boolean contains(String key, Object newValue){
		boolean contains = mSharedPreferences.contains(key);

		if(!contains && newValue != null) {
			setValue(key, newValue);
		}

		return contains;
	}
	
	/**
	 * Exposes the raw store, which is null before init. Values written by this class are strings,
	 * so typed reads such as getBoolean on them throw ClassCastException; use getString or this
	 * class's getters instead.
	 */
	public static SharedPreferences getPrefs(){
		return mSharedPreferences;
	}
}
