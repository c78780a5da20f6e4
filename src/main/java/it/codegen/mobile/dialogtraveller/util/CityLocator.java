/*
 * Resolves city names to coordinates, first from an in-memory map cached in a private file, then
 * from the Google Maps geocoding JSON service. getCities loads the static map lazily from the
 * file; lookups and addCity fill it, and it is written back only when saveCitiesLocal is called.
 * Online lookups accept only results whose formatted address contains "Sri Lanka". A failed lookup
 * marks the city with -1 coordinates instead of throwing.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;

import it.codegen.mobile.dialogtraveller.objects.City;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class CityLocator {

    public static final String MAPS_PREFIX = "http://maps.googleapis.com/maps/api/geocode/json?address=";
    public static final String MAPS_SUFFIX = "&sensor=true";

    private static String CITY_FILE = "city_locations";
    /**
     * Cache keyed by city name; null until getCities first runs, and again after clearCities.
     */
    private static HashMap<String, City> cities;

    /**
     * Copies cached coordinates into the given city; on a miss it requests the geocoding URL, and
     * a successful lookup also caches the city.
     */
    public static void setCityCoordinates(Context context, City city) {
        if (getCities(context).containsKey(city.getCityName())) {
            City resultCity = getCities(context).get(city.getCityName());
            city.setLatitude(resultCity.getLatitude());
            city.setLongitude(resultCity.getLongitude());
        } else {
            loadCoordinatesOnline(context, city);
        }
    }
    
    public static HashMap<String, City> getCities(Context context) {
        if (cities == null) {
            loadCitiesLocal(context);
        }
        // Reached when the file is missing or unreadable, so callers always get a non-null map.
        if(cities==null){
            cities = new HashMap<String, City>();
        }
        return cities;
    }
    
    /**
     * With forceSave the null map is written, so the file then holds null and the next getCities
     * starts from an empty map.
     */
    public static void clearCities(Context context) {
        cities = null;
        saveCitiesLocal(context, true);
    }

    public static boolean saveCitiesLocal(Context context, boolean forceSave) {
        boolean requestSuccess = false;
        // Without forceSave an empty or unloaded map is not written, so it cannot overwrite a
        // stored file.
        if (forceSave || (cities != null && cities.size() > 0)) {
            try {
                FileOutputStream fos = context.openFileOutput(CITY_FILE,
                        Context.MODE_PRIVATE);
                ObjectOutputStream oos;
                oos = new ObjectOutputStream(fos);
                oos.writeObject(cities);
                oos.close();
                fos.close();
                requestSuccess = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return requestSuccess;
    }

    @SuppressWarnings("unchecked")
    private static boolean loadCitiesLocal(Context context) {
        boolean requestSuccess = false;
        try {
            FileInputStream fis = context.openFileInput(CITY_FILE);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Any failure leaves cities null, which getCities replaces with an empty map.
            cities = (HashMap<String, City>) ois.readObject();
            requestSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestSuccess;
    }

    private static void loadCoordinatesOnline(Context context, City city) {
        // The city name is URL-encoded into the query.
        String cityUrl = getCityLocateUrl(city.getCityName());
        String jsonString = getJSONString(cityUrl);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // get status
            if (jsonObject.has("status")
                    && jsonObject.getString("status").equals("OK")) {
                if (jsonObject.has("results")) {
                    JSONArray data = jsonObject.getJSONArray("results");
                    if (data != null) {
                        // Results are scanned in order and the first whose address matches wins; a
                        // result missing its geometry fields is skipped by the inner catch.
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                JSONObject locationObject = data.getJSONObject(i);
                                if (locationObject.has("formatted_address")&&locationObject.getString("formatted_address").contains("Sri Lanka")) {
                                        JSONObject geometryObject = locationObject.getJSONObject("geometry");
                                        JSONObject locationObjectFromGeometry = geometryObject.getJSONObject("location");
                                        city.setLatitude(locationObjectFromGeometry.getDouble("lat"));
                                        city.setLongitude(locationObjectFromGeometry.getDouble("lng"));
                                        getCities(context).put(city.getCityName(), city);
                                        return;
                                }
                            } catch (Exception e) {
                            }

                        }
                    }

                }
            }
        } catch (Exception e) {

        }
        // Reached on a non-OK status, when no result matches, or on any parse error, including a
        // null response.
        setErrorCoords(city);

    }

    public static boolean addCity(Context context, City city) {
        boolean requestSuccess = false;
        try {
            getCities(context).put(city.getCityName(), city);
            requestSuccess = true;
        } catch (Exception e) {
        }
        return requestSuccess;
    }
    
    public static boolean removeCity(Context context, City city){
        boolean requestSuccess = false;
        try {
            getCities(context).remove(city.getCityName());
            requestSuccess = true;
        } catch (Exception e) {
        }
        return requestSuccess;
    }

    /**
     * If encoding fails the raw name is used; e.g. "Nuwara Eliya" becomes "Nuwara+Eliya" in the
     * query.
     */
    private static String getCityLocateUrl(String cityName) {
        try {
            cityName = URLEncoder.encode(cityName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return MAPS_PREFIX + cityName + MAPS_SUFFIX;
    }

    /**
     * Returns null on any network or URI error, which the JSON parse in loadCoordinatesOnline then
     * sends to the error-coordinates path.
     */
    private static String getJSONString(String httpUrl) {
        String jsonString = null;
        try {
            jsonString = new GetJason().GetJason(httpUrl);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return jsonString;
    }
    
    /**
     * -1, -1 marks a failed lookup; such cities are not added to the cache, so the next call tries
     * online again.
     */
    private static void setErrorCoords(City city){
        city.setLatitude(-1);
        city.setLongitude(-1);
    }
}
