/*
 * Turns a JSON object of items keyed by id into lists of result objects for activities,
 * restaurants, places and hotels. Each of the four methods walks the object's keys, reads one
 * nested item object per key, copies its fields into a new result and adds it to the list it
 * returns. A missing required field drops only that item, after its stack trace is printed, so one
 * bad entry never stops the rest of the list. Images come from "body_images", which is read as an
 * object of strings and, failing that, as an array.
 */
package it.codegen.mobile.dialogtraveller.util;

import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so one instance can serve any number of calls and the methods need no call
 * order.
 */
public class JsonDesearializer {
	/**
	 * Each key is taken as the item's id, and its value must be a JSON object or the item is
	 * skipped.
	 */
	public List<ResultObject> createActivitylist(JSONObject thingsToDoListJSON) {
		List<ResultObject> thingsToDoList = new ArrayList<ResultObject>();

		Iterator<String> keys = thingsToDoListJSON.keys();

		while (keys.hasNext()) {
			// The try covers the whole item, so a JSONException from any required getString below
			// drops just this item and the loop moves on to the next key.
			try {
				String currentKey = keys.next();
				JSONObject item = thingsToDoListJSON
						.getJSONObject(currentKey);
				ResultObject result = new ResultObject();
				// The fields "lat", "lng", "page_url", "name", "teaser_content" and "image" are
				// required here; any one missing drops the item.
				result.setLatitude(item.getString("lat"));
				result.setLongitude(item.getString("lng"));

				result.setType(Constants.TYPE_THINGS_TO_DO);
				result.setDescriptionURL(item.getString("page_url"));
				result.setName(item.getString("name"));

				result.setDescription(item.getString("teaser_content"));
				result.setThumbPath("http://"
						+ item.getString("image"));

				// The object form is tried first; its values are joined with commas in the order
				// its key iterator gives them.
				try {
					JSONObject bodyImages = item
							.getJSONObject("body_images");
					Iterator<String> imageKeys = bodyImages.keys();
					String imageString = "";
					while (imageKeys.hasNext()) {
						String cKey = imageKeys.next();
						String sImage = bodyImages.getString(cKey);
						imageString += "," + sImage;
					}

					// Drops the leading comma: values "a" and "b" build ",a,b", which becomes
					// "a,b". An empty object makes this call throw, which sends control to the
					// array branch below, where getJSONArray also fails, so the images stay unset.
					imageString = imageString.substring(1,
							imageString.length());
					result.setImages(imageString, "http://");
				} catch (Exception e) {
					// Reached when "body_images" is an array, an empty object or absent; for an
					// empty array or an absent key this inner catch swallows the failure, and the
					// item is still kept without images.
					try {
						JSONArray bodyImages = item
								.getJSONArray("body_images");
						// Joins the array's values with commas, as the object form does, so a
						// value holding a comma is split. The array's JSON text is not used, as
						// it escapes characters, such as "/" as "\/".
						String imageString = "";
						for (int i = 0; i < bodyImages.length(); i++)
							imageString += "," + bodyImages.getString(i);
						result.setImages(imageString.substring(1), "http://");
					} catch (Exception ie) {
					}
				}
				// "nearest_city" is optional: its failure is only printed, and the item is still
				// added.
				try {
					result.setNearestCity(item.getString("nearest_city"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.setId(currentKey);
				// Contact fields are set only when their keys are present, so absent ones leave
				// those setters uncalled rather than dropping the item.
				if (item.has("address"))
					result.setAddress(item.getString("address"));
				if (item.has("phone"))
					result.setPhoneNumber(item.getString("phone"));
				if (item.has("fax"))
					result.setFax(item.getString("fax"));
				if (item.has("email"))
					result.setEmail(item.getString("email"));
				if (item.has("website"))
					result.setWebsite(item.getString("website"));

				thingsToDoList.add(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An empty input object gives an empty list, not null.
		return thingsToDoList;
	}

	/**
	 * Reads the same fields in the same order as createActivitylist and sets the same type
	 * constant, TYPE_THINGS_TO_DO.
	 */
	public List<ResultObject> createRestaurantslist(
			JSONObject restaurantsListJSON) {
		List<ResultObject> restaurantsList = new ArrayList<ResultObject>();

		Iterator<String> keys = restaurantsListJSON.keys();

		while (keys.hasNext()) {
			try {

				String currentKey = keys.next();
				JSONObject item = restaurantsListJSON
						.getJSONObject(currentKey);

				ResultObject result = new ResultObject();

				result.setLatitude(item.getString("lat"));
				result.setLongitude(item.getString("lng"));

				result.setType(Constants.TYPE_THINGS_TO_DO);
				result.setDescriptionURL(item.getString("page_url"));
				result.setName(item.getString("name"));

				result.setDescription(item.getString("teaser_content"));
				result.setThumbPath("http://"
						+ item.getString("image"));

				try {
					JSONObject bodyImages = item
							.getJSONObject("body_images");
					Iterator<String> imageKeys = bodyImages.keys();
					String imageString = "";
					while (imageKeys.hasNext()) {
						String cKey = imageKeys.next();
						String sImage = bodyImages.getString(cKey);
						imageString += "," + sImage;
					}

					imageString = imageString.substring(1,
							imageString.length());
					result.setImages(imageString, "http://");
				} catch (Exception e) {
					try {
						JSONArray bodyImages = item
								.getJSONArray("body_images");
						// Joins the array's values with commas, as the object form does.
						String imageString = "";
						for (int i = 0; i < bodyImages.length(); i++)
							imageString += "," + bodyImages.getString(i);
						result.setImages(imageString.substring(1), "http://");
					} catch (Exception ie) {
					}
				}
				try {
					result.setNearestCity(item.getString("nearest_city"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.setId(currentKey);
				if (item.has("address"))
					result.setAddress(item.getString("address"));
				if (item.has("phone"))
					result.setPhoneNumber(item.getString("phone"));
				if (item.has("fax"))
					result.setFax(item.getString("fax"));
				if (item.has("email"))
					result.setEmail(item.getString("email"));
				if (item.has("website"))
					result.setWebsite(item.getString("website"));

				restaurantsList.add(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return restaurantsList;
	}

	/**
	 * Same reading as createActivitylist, except that each result is typed TYPE_THINGS_TO_SEE.
	 */
	public List<ResultObject> createPlaceslist(JSONObject placesListJSON) {
		List<ResultObject> placesList = new ArrayList<ResultObject>();

		Iterator<String> keys = placesListJSON.keys();
		while (keys.hasNext()) {
			try {
				String currentKey = keys.next();
				JSONObject item = placesListJSON
						.getJSONObject(currentKey);
				ResultObject result = new ResultObject();

				result.setLatitude(item.getString("lat"));
				result.setLongitude(item.getString("lng"));

				result.setType(Constants.TYPE_THINGS_TO_SEE);
				result.setDescriptionURL(item.getString("page_url"));
				result.setName(item.getString("name"));

				result.setDescription(item.getString("teaser_content"));
				result.setThumbPath("http://"
						+ item.getString("image"));

				try {
					JSONObject bodyImages = item
							.getJSONObject("body_images");
					Iterator<String> imageKeys = bodyImages.keys();
					String imageString = "";
					while (imageKeys.hasNext()) {
						String cKey = imageKeys.next();
						String sImage = bodyImages.getString(cKey);
						imageString += "," + sImage;
					}

					imageString = imageString.substring(1,
							imageString.length());
					result.setImages(imageString, "http://");
				} catch (Exception e) {
					try {
						JSONArray bodyImages = item
								.getJSONArray("body_images");

						String imageString = "";
						for (int i = 0; i < bodyImages.length(); i++)
							imageString += "," + bodyImages.getString(i);
						result.setImages(imageString.substring(1), "http://");
					} catch (Exception Ie) {
					}

				}
				try {
					result.setNearestCity(item.getString("nearest_city"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.setId(currentKey);
				if (item.has("address"))
					result.setAddress(item.getString("address"));
				if (item.has("phone"))
					result.setPhoneNumber(item.getString("phone"));
				if (item.has("fax"))
					result.setFax(item.getString("fax"));
				if (item.has("email"))
					result.setEmail(item.getString("email"));
				if (item.has("website"))
					result.setWebsite(item.getString("website"));

				placesList.add(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return placesList;
	}

	/**
	 * Builds HotelResultObject items from the same common fields plus hotel-only ones; no address,
	 * fax, email or website is read.
	 */
	public List<HotelResultObject> createHotelList(JSONObject hotelListJSON) {
		List<HotelResultObject> whereToStayList = new ArrayList<HotelResultObject>();
		Iterator<String> keys = hotelListJSON.keys();
		while (keys.hasNext()) {
			try {

				String currentKey = keys.next();
				JSONObject item = hotelListJSON
						.getJSONObject(currentKey);

				HotelResultObject result = new HotelResultObject();

				result.setLatitude(item.getString("lat"));
				result.setLongitude(item.getString("lng"));

				result.setType(Constants.TYPE_WHERE_TO_STAY);
				result.setDescriptionURL(item.getString("page_url"));
				result.setName(item.getString("name"));

				result.setDescription(item.getString("teaser_content"));
				result.setThumbPath("http://"
						+ item.getString("image"));
				try {
					JSONObject bodyImages = item
							.getJSONObject("body_images");
					Iterator<String> imageKeys = bodyImages.keys();
					String imageString = "";
					while (imageKeys.hasNext()) {
						String cKey = imageKeys.next();
						String sImage = bodyImages.getString(cKey);
						imageString += "," + sImage;
					}

					imageString = imageString.substring(1,
							imageString.length());
					result.setImages(imageString, "http://");
				} catch (Exception e) {
					try {
						JSONArray bodyImages = item
								.getJSONArray("body_images");

						String imageString = "";
						for (int i = 0; i < bodyImages.length(); i++)
							imageString += "," + bodyImages.getString(i);
						result.setImages(imageString.substring(1), "http://");
					} catch (Exception Ie) {
					}

				}
				result.setId(currentKey);
				// Unlike the other lists, "phone", "prod_sys_code" and "star_rating" are required
				// here: a hotel lacking any of them throws to the outer catch and is left out.
				result.setPhoneNumber(item.getString("phone"));
				result.setProductCode(item.getString("prod_sys_code"));
				result.setStarRating(item.getString("star_rating"));

				// Read after the required fields, so a missing nearest city still keeps the hotel.
				try {
					result.setNearestCity(item.getString("nearest_city"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				whereToStayList.add(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return whereToStayList;
	}

}
