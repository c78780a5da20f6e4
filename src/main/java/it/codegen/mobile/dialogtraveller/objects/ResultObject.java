/*
 * Describes one search result or itinerary entry: a place or activity with contact details,
 * coordinates, images and a time within the itinerary. idDB starts at -1 and
 * Itinerary.setDuplicateIds sets it back to -1. The string setters for coordinates parse their
 * input and fall back to -1 on failure. Entries order themselves by time of day through compareTo,
 * which reads the time field directly.
 */
package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResultObject implements Serializable,
		Comparable<ResultObject> {

	
	private static final long serialVersionUID = -6861950190042187927L;
	private String name, description, thumbPath, id,descriptionURL,nearestCity,website;
	private int type;
	private String address,phoneNumber,fax,email;
	/* a user's own entry (CustomItinerary) is shown by its title and message */
	private String title, message;
	private double latitude, longitude;
	/**
	 * itineraryDaysId ties the entry to an ItineraryDay row; idDB starts at -1 in the constructor.
	 */
	private long idDB,itineraryDaysId;
	private List<BodyImage> images;
	/*for showing the time and managing itinerary time */
	private Date itineraryTime;
	/**
	 * Selection flag, false until setChecked changes it.
	 */
	private boolean isChecked = false;

	
	
	public ResultObject() {
		images = new ArrayList<BodyImage>();
		idDB = -1;
	}
	

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phone) {
		this.phoneNumber = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getItineraryDaysId() {
		return itineraryDaysId;
	}

	public void setItineraryDaysId(long itineraryDaysId) {
		this.itineraryDaysId = itineraryDaysId;
	}
	
	/**
	 * Clears only the descriptive fields and drops the image list entirely; id, type, contact
	 * fields, title, message and itinerary time keep their values.
	 */
	public void clearData(){
		name = null; 
		latitude = 0;
		longitude = 0;
		description = null;
		thumbPath = null;
		images = null;
		descriptionURL = null;
		nearestCity = null;
	}

	public long getIdDB() {
		return idDB;
	}

	public void setIdDB(long idDB) {
		this.idDB = idDB;
	}

	public List<BodyImage> getImages() {
		return images;
	}

	/**
	 * Splits on commas and appends one BodyImage per piece to the current list, so repeated calls
	 * add up; any exception, including a null string, leaves images null.
	 */
	public void setImages(String imagesString) {
		try {
			String[] bodyImages = imagesString.split(",");
			for (int i = 0; i < bodyImages.length; i++) {
				BodyImage bodyImage = new BodyImage(bodyImages[i]);
				images.add(bodyImage);
			}
		} catch (Exception e) {
			images = null;
		}
	}

	/**
	 * Same as the single-argument form, but each BodyImage also receives the given prefix.
	 */
	public void setImages(String imagesString, String prefix) {
		try {
			String[] bodyImages = imagesString.split(",");
			for (int i = 0; i < bodyImages.length; i++) {
				BodyImage bodyImage = new BodyImage(bodyImages[i], prefix);
				images.add(bodyImage);
			}
		} catch (Exception e) {
			images = null;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * A string that cannot be parsed, such as "abc" or null, stores -1 instead of throwing.
	 */
	public void setLatitude(String latitudeString) {
		try {
			latitude = Double.parseDouble(latitudeString);
		} catch (Exception e) {
			latitude = -1;
		}
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitudeString) {
		try {
			longitude = Double.parseDouble(longitudeString);
		} catch (Exception e) {
			longitude = -1;
		}
	}

	public void setLongitude(double logitude) {
		this.longitude = logitude;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescriptionURL() {
		return descriptionURL;
	}

	public void setDescriptionURL(String descriptionURL) {
		this.descriptionURL = descriptionURL;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * Returns true for every ResultObject.
	 */
	public boolean isSearchResult() {
		return true;
	}

	public String getNearestCity() {
		return nearestCity;
	}

	public void setNearestCity(String nearestCity) {
		this.nearestCity = nearestCity;
	}

	/**
	 * Fills in the current moment on first read, so this getter never returns null even after
	 * setItineraryTime(null).
	 */
	public Date getItineraryTime() {
		if(itineraryTime ==null)
			itineraryTime = new Date();
		return itineraryTime;
	}

	public void setImages(List<BodyImage> images) {
		this.images = images;
	}

	public void setItineraryTime(Date itineraryTime) {
		this.itineraryTime = itineraryTime;
	}
	
	/* comparing passed object with this object */
	public int compareTo(ResultObject another){
		int comparison = 0;
		if(itineraryTime!=null){
			if(another.itineraryTime==null){
				comparison = 1;
			}else{
				comparison = this.itineraryTime.getHours()-another.itineraryTime.getHours();
				if(comparison == 0)
					comparison = this.itineraryTime.getMinutes()-another.itineraryTime.getMinutes();
			}
		}
		return comparison;
	}
}
