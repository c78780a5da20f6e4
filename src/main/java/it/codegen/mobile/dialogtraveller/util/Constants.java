/*
 * Holds the string keys, service paths, timeouts, type codes and schedule values shared across the
 * app. Most fields are public static but not final, so any code can reassign them at runtime. The
 * service paths carry no host and mostly end in a query parameter whose value still has to be
 * appended. The SMART_KEY_BASE_URL and music stream URLs are absolute instead. The music URLs are
 * joined once from a private base during class initialization.
 */
package it.codegen.mobile.dialogtraveller.util;

public class Constants {

	/**
	 * These are not final, unlike the RESPONSE_ keys below, and STATUS holds the same key text as
	 * RESPONSE_STATUS.
	 */
	public static String STATUS = "status";
	public static String STATUS_SUCCESS = "Success";
	public static String STATUS_ERROR = "Error";

	/**
	 * Final keys are compile-time constants, so their values are copied into any class that uses
	 * them when it is compiled.
	 */
	public static final String INTENT_EXTRA_MULTIPLE = "fromMultiple";
	public static final String WORKSHEET_CODE = "code";
	public static final String WORKSHEET_IMSI = "imsi";
	public static final String WORKSHEET_TIME = "time";
	public static final String WORKSHEET_OFFER = "offer";
	public static final String WORKSHEET_SIMNO = "simno";
	public static final String RESPONSE_STATE_ERROR = "error";
	public static final String RESPONSE_STATE_SUCESS = "success";
	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_DATA = "data";
	public static final String NUMBER_STORE_MOBILE = "misidn";
	public static final String NUMBER_STORE_COUNT = "visits";
	public static final String NUMBER_STORE_APPVERSION = "appVersion";

	// Local service base URLs
	public static String BASE_URL = "http://api.example/";
	public static String CONTENT_URL = "http://content.example/";

	// Email address for support
	public static String SUPPORT_EMAIL = "support@mail.example";
	public static String SUPPORT_EMAIL_ABOUT = "contact@mail.example";

	// Local services context
	public static String HOTSPOT_LIST_URL = "HotspotsLoader?type=list";
	/**
	 * Paths ending in "id=", "q=" or a similar parameter are incomplete until the value is
	 * appended, for example "HotspotsLoader?type=details&id=" followed by an id.
	 */
	public static String HOTSPOT_DESCRIPTION_URL = "HotspotsLoader?type=details&id=";

	public static String HOTSPOT_WHERE_TO_STAY_URL = "CitySearch?type=where_to_stay&id=";
	public static String HOTSPOT_THINGS_TO_DO_URL = "CitySearch?type=things_to_do&id=";
	public static String HOTSPOT_RESTAURANTS = "CitySearch?type=restaurants&id=";
	public static String HOTSPOT_THINGS_TO_SEE_URL = "CitySearch?type=things_to_see&id=";

	public static String CITY_LIST_URL = "CitySearch?type=city_list&id=0";

	public static String SIMPLE_SEARCH_URL = "SimpleSearch?q=";

	public static String GEN_DESCRIPTION_URL = "Places?type=details&id=";

	public static String HOTEL_DESCRIPTION_URL = "Places?type=hoteldetails&id=";

	public static String LOAD_PRICE_URL = "GetPrice?json=";

	public static String LOCATION_SEARCH_URL = "LocationSearch?location=";

	public static String WEATHER_CITY_DATA_URL = "CheckWeather?type=city&cities=";

	public static String WEATHER_CURRENT_DATA_URL = "CheckWeather?type=location&location=";

	// User services
	public static String USER_SERVICE = "UserLogin";
	public static String USER_SERVICE_NEW = "DBService";
	public static String DIALOG_OFFER_SERVICE = "DialogOffer";
	public static String DIALOG_NUMBER_SERVICE = "DialogNumber";

	/**
	 * 20 * 1000 gives 20,000 ms (20 s) to connect, and the socket timeout allows 30,000 ms (30 s).
	 */
	public static int CONNECTION_TIMEOUT = 20 * 1000; // Miliseconds
	public static int SOCKET_TIMEOUT = 30 * 1000; // Miliseconds

	// Different types
	public static int TYPE_WHERE_TO_STAY = 1;
	public static int TYPE_THINGS_TO_SEE = 2;
	public static int TYPE_THINGS_TO_DO = 3;

	public static int TYPE_VISITING = 10;
	public static int TYPE_DOING = 11;
	public static int TYPE_STAYING = 12;

	// Account types
	public static final int ACCOUNT_TYPE_FACEBOOK = 1;
	public static final int ACCOUNT_TYPE_GOOGLE = 2;

	// Dates related
	public static final int EXTRA_MONTH = 0;
	public static final int EXTRA_DAYS = 2;
	public static int DEFAULT_DATE_COUNT = 4;
	public static String SAVE_DATES_KEY = "datesList";

	/**
	 * 1000 * 60 * 60 * 24 works out to 86,400,000 ms, which is one day.
	 */
	public static int ITINERARY_CHECK_WAKEUP_TIME = 1000 * 60 * 60 * 24;
	public static final int NOTIFICATION_HOUR = 7;
	public static final int NOTIFICATION_ID = 1593;

	// Contacts cache
	public static long CONTACT_CACHE_EXPIRE_TIME = 5 * 24 * 60 * 60 * 1000;
	public static String SAVE_CONTACTS_KEY = "contactsCache";

	public static String CONTACTS_NORMAL_URL = "LoadContacts";
	/**
	 * This holds exactly the same string as DIALOG_CONTACTS_URL, and the JSON sits unencoded in
	 * the query.
	 */
	public static String CONTACTS_DIALOG_URL = "DialogServices?json={\"type\":\"contactlist\"}";

	// Contact types
	public static int CONTACT_TYPE_DIALOG = 100;
	public static int CONTACT_TYPE_NORMAL = 200;

	// Colombo lat long values
	public static double COLOMBO_LAT = 6.933328;
	public static double COLOMBO_LON = 79.844681;

	// Default radius for nearby places
	public static int DEFAULT_RADIUS_METER = 300;

	// Dialog offer services
	public static String DIALOG_OFFERS_URL = "DialogServices?json={\"type\":\"offerlist\"}";
	public static String DIALOG_OFFERS_IMAGE_PATH = "dialog_offer_images/";

	public static String DIALOG_WIFI_URL = "DialogServices?json={\"type\":\"hotspotslist\"}";

	public static String DIALOG_IDD_RATES_URL = "DialogServices?json={\"type\":\"iddrateslist\"}";

	public static String DIALOG_CONTACTS_URL = "DialogServices?json={\"type\":\"contactlist\"}";

	/**
	 * The JSON stops right after the phoneNumber key, so the number and a closing brace must be
	 * appended before it is a complete object.
	 */
	public static String DIALOG_BALANCE_URL = "DialogServices?json={\"type\":\"balance\",\"phoneNumber\":";

	// To handle Hotel search.
	public static String HOTEL_CITY_LIST_URL = "CitySearch?type=hotel_city_list&id=0";

	// Hotel related
	public static String PRICE_REQUEST_SUCCESS_MESSAGE = "One of our representatives will contact you shortly!";
	public static String PRICE_REQUEST_URL = "ContactForPrice?data=";
	public static String BOOKING_LOAD_REQUEST_URL = "BookingLoader?bookingId=";
	public static String BOOKING_CANCEL = "BookingLoader";

	// Payment related
	public static String PAYMENT_REQUEST_URL = "BookingController?data=";
	public static String BOOKING_REQUEST_URL = "GetBookingRequestUrl";
	public static String TOTAL_PRICE_REQUEST_URL = "GetTax?data=";

	// Smart key related
	public static String SMART_KEY_BASE_URL = "http://booking.example/SmartKeyProcessor?locale=en&callback=&keys=";
	public static String SMART_KEY_TYPE_COUNTRY = "country";
	public static String SMART_KEY_TYPE_CITY = "city";

	public static String BOOKING_URL = "ProcessBooking?";
	public static String SUPPORT_PHONE = "+00 000 000 000";

	// Notification hours and minutes
	public static int HOUR_HOTEL = 11;
	public static int MINUTE_HOTEL = 0;

	public static int HOUR_PLACES = 9;
	public static int MINUTE_PLACES = 0;

	public static int HOUR_ACTIVITIES = 9;
	public static int MINUTE_ACTIVITIES = 0;

	public static int titleLogic[] = { -1, 1, 0, 0, 1, 0, 1, -1, 0, -1, 1, -1,
			0, -1 };
	public static char titleLogic2[] = { 'M', 'F', 'F', 'F' };

	/**
	 * Both products fit in int before widening: 1000 * 60 * 60 * 36 = 129,600,000 ms (36 hours),
	 * and GPS_TIMEOUT is 300,000 ms (5 minutes).
	 */
	public static final long BOOKING_RESTRICTION_DURATION = 1000 * 60 * 60 * 36;
	public static final long GPS_TIMEOUT = 1000 * 60 * 5;

	// Music stream URLs
	private static String SOCKSO_BASE_URL = "http://203.0.113.10:8080/";

	public static String TRACKS_URL = SOCKSO_BASE_URL + "api/tracks?limit=-1?";
	public static String ARTIST_URL = SOCKSO_BASE_URL + "api/artists?limit=-1";
	public static String ALBUM_URL = SOCKSO_BASE_URL + "api/albums?limit=-1";

	public static String ALBUM_BASE_URL = SOCKSO_BASE_URL + "api/albums/";
	public static String ARTIST_BASE_URL = SOCKSO_BASE_URL + "api/artists/";

	public static String IMAGE_BASE_URL = SOCKSO_BASE_URL + "file/cover/";
	public static String LIST_STREAM_URL = SOCKSO_BASE_URL + "stream/";
	/**
	 * This one is written out in full on port 80 rather than built from SOCKSO_BASE_URL, so
	 * changing that base does not affect it.
	 */
	public static String LIVE_STREAM_URL = "http://203.0.113.10:80/stream";

	public static int MAXIMUM_OFFERS = 3;

	/**
	 * The user name and password each need at least 6 characters.
	 */
	public static int USER_NAME_MIN_LENGTH = 6;
	public static int USER_PASSWORD_MIN_LENGTH = 6;
	
	public static String TYPE = "type";
	public static String DATA = "data";
}
