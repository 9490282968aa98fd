/*
 * Collects the text keys of the app's stored settings. Callers pass a constant to Prefs: CURRENCY
 * goes to Prefs.getString, and AUCTION_NOTIFICATION goes to Prefs.getBool and Prefs.setValue. The
 * quoted string, not the Java name, is what picks the stored entry. Most keys repeat their
 * constant name, but several do not, so check the text when tracing a setting. Changing a key's
 * text points reads at a different entry than values saved under the old text, and two constants
 * with the same text would share one setting.
 */
package sedi.configuration;

public class PropertyTypes {
	/**
	 * The private constructor stops other classes from creating or extending this holder of static
	 * keys.
	 */
	private PropertyTypes(){}

	/**
	 * Keys are plain strings compared exactly, so case and underscores matter.
	 */
	public static final String API_KEY = "API_KEY";
	/**
	 * AuctionBetForm and BourseCostForm both read and write this key as a boolean, so their
	 * notification checkboxes share one stored state.
	 */
	public static final String AUCTION_NOTIFICATION = "AUCTION_NOTIFICATION";
	public static final String USE_NAVI_ON_TAKE_ORDER = "USE_NAVI_ON_TAKE_ORDER";
	public static final String USE_NEW_ALERT_SOUND = "USE_NEW_ALERT_SOUND";

	public static final String WEB_SERVER_API_URL = "WEB_SERVER_API_URL";
	/**
	 * The key text drops the USER part of the constant name, and API_SERVER_USER_KEY below does
	 * the same.
	 */
	public static final String WEB_SERVER_USER_KEY = "WEB_SERVER_KEY";
	public static final String API_SERVER_URL = "API_SERVER_URL";
	public static final String API_SERVER_USER_KEY = "API_SERVER_KEY";
	public static final String USE_WEBSOCKETS = "USE_WEBSOCKETS";
	public static final String SEDI_API_URL = "SEDI_API_URL";
	/**
	 * Written final static rather than static final like most others here, as is AUTO_GPS_CONNECT;
	 * the modifier order changes nothing.
	 */
	public final static String SERVER_PORT = "SERVER_PORT";
	public static final String SERVER_ADDRESS = "SERVER_ADDRESS";
	public static final String BLUETOOTH_ID = "BLUETOOTH_ID";
	public static final String CALL_TO_ROBOT_PROCESSING = "CALL_TO_ROBOT_PROCESSING";
	public static final String CHANGE_ROUTE_DISTANCE = "CHANGE_ROUTE_DISTANCE";
	public static final String COUNTDOWN_TIME_IN_SEC = "COUNTDOWN_TIME_IN_SEC";
	public static final String DEFAULT_TARIFF = "DEFAULT_TARIFF";
	public static final String DISPLAY_FILTER = "DISPLAY_FILTER";
	public static final String DISPLAY_FILTER_INDIVIDUAL = "DISPLAY_FILTER_INDIVIDUAL";
	public static final String EASY_SETTINGS_VERSION = "EASY_SETTINGS_VERSION";
	public static final String NAVIGATION_TYPE = "NAVIGATION_TYPE";
	public static final String GEODATA_RADIUS = "GEODATA_RADIUS";
	public static final String SHOW_OFFER_WINDOW = "SHOW_OFFER_WINDOW";
	public static final String IGNORE_AUCTION = "IGNORE_AUCTION";
	public static final String KEY_SHOW_DIALOG = "KEY_SHOW_DIALOG";
	public static final String LANGUAGE = "LANGUAGE";
	/**
	 * The key text has a _1 suffix that the constant name lacks, so values are stored under
	 * MAP_TYPE_1 rather than MAP_TYPE.
	 */
	public static final String MAP_TYPE = "MAP_TYPE_1";
	public static final String MAX_ORDER_COUNT = "MAX_ORDER_COUNT";
	public static final String OSMR_TIMEOUT = "OSMR_TIMEOUT";
	public static final String OSRM_URI = "OSRM_URI";


	public static final String ENABLED_PHOTOCONTROL = "ENABLED_PHOTOCONTROL";
	public static final String CHECK_BACKGROUND_LOCATION = "CHECK_BACKGROUND_LOCATION";

	/**
	 * The key text carries a PROPERTY_ prefix that the constant name does not.
	 */
	public static final String SMS_AUTH_TYPE = "PROPERTY_SMS_AUTH_TYPE";

	//Авторизация
	public static final String UNIQUE_NUMBER = "UNIQUE_NUMBER";

	//Автоподсказки
	public static final String AUTOCOMPLETE_STREET = "AUTOCOMPLETE_STREET";
	//название улицы
	public static final String AUTOCOMPLETE_POSTCODE = "AUTOCOMPLETE_POSTCODE";//индекс
	public static final String AUTOCOMPLETE_CITY = "AUTOCOMPLETE_CITY";//город
	public static final String AUTOCOMPLETE_OBJECT = "AUTOCOMPLETE_OBJECT";//название объекта
	/**
	 * These keys are separate from the AUTOCOMPLETE_ group above, so the two sets of address parts
	 * are stored independently.
	 */
	public static final String POSTCODE = "POSTCODE";//индекс
	public static final String CITY = "CITY";//город
	public static final String STREET = "STREET";//название улицы
	public static final String HOUSENUMBER = "HOUSENUMBER";//номер дома
	public static final String OBJECTNAME = "OBJECTNAME";//название объекта


	public static final String APPOINTED_ORDER_SOUND = "APPOINTED_ORDER_SOUND";//Заказ на сейчас
	public static final String ALL_ORDER_SOUND = "ALL_ORDER_SOUND";//Не важно, на сейчас или предварительно (на весь день)

	//Клиентский режим
	public static final String USE_GEODATA = "USE_GEODATA";

	/**
	 * The key text carries a _3 suffix, so a first-launch flag saved under any other text is not
	 * seen through this constant.
	 */
	public static final String FIRST_LAUNCH = "FIRST_LAUNCH_3";


	//Мои авто
	public static final String PLATE_TEXT = "PLATE_TEXT";
	public static final String PLATE_TEXTSIZE = "PLATE_TEXTSIZE";


	public static final String PLATE_FONTCOLOR = "PLATE_FONTCOLOR";
	public static final String PLATE_BGCOLOR = "PLATE_BGCOLOR";

	public static final String YANDEX_NAVIGATOR_KEY = "YANDEX_NAVIGATOR_KEY";



	//Соединение
	public static final String AUTO_CONNECT = "AUTO_CONNECT";
	public static final String AUTOADD_ON_LIST =  "AUTOADD_ON_LIST";
	public static final String MIN_LEVEL_BALANCE_FOR_AUTO_ADD = "MIN_LEVEL_BALANCE_FOR_AUTO_ADD"; //минимальный уровень баланса для автоматического продления подключения

	public static final String FILTER_BY_WORKING_TIME = "FILTER_BY_WORKING_TIME";

	//Настройки соединения(авто)
	public final static String AUTO_GPS_CONNECT = "AUTO_GPS_CONNECT";

	//Звуки
	public static final String SOUND = "SOUND";
	public static final String VOLUME = "VOLUME";
	public static final String SOUND_NOTIFYCATION = "SOUND_NOTIFYCATION";
	public static final String SOUND_GREETING_ENABLED = "SOUND_GREETING_ENABLED";
	public static final String SOUND_THANKS_ENABLED = "SOUND_THANKS_ENABLED";
	public static final String CHAT_SOUND = "CHAT_SOUND";


	public static final String INSTALLED_APPLICATIONS_SENT_TIME = "INSTALLED_APPLICATIONS_SENT_TIME";

	public static final String AUTH_ACTIVE_TAB = "AUTH_ACTIVE_TAB";


	//Обратная связь
	public static final String PAYMENT_MANAGER_PHONE = "PAYMENT_MANAGER_PHONE";
	public static final String PAYMENT_MANAGER_MAIL = "PAYMENT_MANAGER_MAIL";
	public static final String PAYMENT_MANAGER_WORK_TIME = "PAYMENT_MANAGER_WORK_TIME";
	public static final String DEVELOPER_MODE = "DEVELOPER_MODE";

	public static final String LOCATION_TYPE = "LOCATION_TYPE";

	//Заказы
	public static final String ORDER_SORT_TYPE = "ORDER_SORT_TYPE";
	/**
	 * This is a key of its own, read and written apart from ORDER_SORT_TYPE.
	 */
	public static final String ORDER_SORT_TYPE_LAST = "ORDER_SORT_TYPE_LAST";
	public static final String DISTANCE_FROM_ORDER_LAST_POINT = "DISTANCE_FROM_ORDER_LAST_POINT";

	public static final String AUTO_AUTHORIZATION = "AUTO_AUTHORIZATION";



	/**
	 * AdvanceCostDialog reads this with Prefs.getString and shows it next to the sum and in its
	 * over-limit message.
	 */
	public static final String CURRENCY = "CURRENCY";
	public static final String POWER_SAVE_MODE = "POWER_SAVE_MODE";
	/**
	 * The key text has a LAST_ prefix that the constant name lacks.
	 */
	public static final String DRIVER_PHOTO_URI = "LAST_DRIVER_PHOTO_URI";
	public static final String LOCATION_MODE = "LOCATION_MODE";


	//Отображение
	public static final String BUTTON_FONT_SIZE = "BUTTON_FONT_SIZE";
	public static final String FONT_SIZE = "FONT_SIZE";
	public static final String GPS_INTERVAL = "GPS_INTERVAL";
	public static final String SERVICE_ORDER_DATA = "SERVICE_ORDER_DATA";
	public static final String SESSION_DATA = "SESSION_DATA";
	/**
	 * Unlike the other constants, the key text here is a number rather than the constant's name,
	 * so searching stored data by the name will not find it.
	 */
	public static final String OSM_MAP_ZOOM = "30";
	public static final String SHOW_FULL_ROUTE = "SHOW_FULL_ROUTE";
	public static final String AUTO_MOVE_BOURSE_PAGE = "AUTO_MOVE_BOURSE_PAGE";

	//Бесплатные настройки
	public static final String MIN_SOUND_NOTIFY_WITH_ORDER = "PROPERTY_MIN_SOUND_NOTIFY_WITH_ORDER";
	public static final String USE_SHORT_SETTINGS = "USE_SHORT_SETTINGS";
	public static final String SHOW_FORCED_TAXIMETER_ORDER_DIALOG = "PROPERTY_SHOW_FORCED_TAXIMETER_ORDER_DIALOG";
	public static final String SHOW_ORDER_ABOVE_OTHER_WINDOWS = "PROPERTY_SHOW_ORDER_ABOVE_OTHER_WINDOWS";

	public static final String PARKING_LOCATION = "PARKING_LOCATION";
	public static final String SHOW_TAXIMETER_ON_START = "SHOW_TAXIMETER_ON_START";

	public static final String LOCATION_SAVED_CHOISE = "LOCATION_SAVED_CHOISE";
	public static final String DISTANCE_ON_ROADS = "DISTANCE_ON_ROADS";

	public static final String PAYMENT_SYSTEM_UPDATE_TIME = "PAYMENT_SYSTEM_UPDATE_TIME";
	public static final String NEXT_UPDATE_TIME = "NEXT_UPDATE_TIME";
	public static final String GPS_FILTER_RADIUS = "GPS_FILTER_RADIUS";

	public static final String QIWI_WALLET_PAYMENT_PHONE = "QIWI_WALLET_PAYMENT_PHONE";

	public static final String KEY_CALL_DEFAULT = "KEY_CALL_DEFAULT";
	public static final String KEY_SMS_DEFAULT = "KEY_SMS_DEFAULT";
	public static final String SHOW_MSG_CASHLESS_NO_CARD = "SHOW_MSG_CASHLESS_NO_CARD";
	public static final String SHOW_MSG_CASHLESS_TO_CARD = "SHOW_MSG_CASHLESS_TO_CARD";
	public static final String FIREBASE_KEY = "FIREBASE_KEY";
	public static final String NIGHT_MODE = "NIGHT_MODE";
	public static final String SHOW_ADD_CARDS = "SHOW_ADD_CARDS";

	public static final String SHOW_ADD_BALANCE = "SHOW_ADD_BALANCE";
}
