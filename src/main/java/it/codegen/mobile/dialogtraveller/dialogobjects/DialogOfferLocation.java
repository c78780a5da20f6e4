package it.codegen.mobile.dialogtraveller.dialogobjects;

import android.location.Location;

import java.io.Serializable;

/**
 * A place an offer is valid at, with its phone ("-" for none) and its position, given as
 * "lat,lon"; the coordinates are -1 when that is missing or unparsable ("-").
 */
public class DialogOfferLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name, phone, parentIndex;
	private double latitude = -1, longitude = -1;

	public void setLocation(String geo) {
		try {
			String[] parts = geo.split(",");
			latitude = Double.parseDouble(parts[0].trim());
			longitude = Double.parseDouble(parts[1].trim());
		} catch (Exception e) {
			latitude = -1;
			longitude = -1;
		}
	}

	/**
	 * Null when the place has no usable position.
	 */
	public Location getLocation() {
		if (latitude == -1 || longitude == -1)
			return null;
		Location location = new Location(name);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * The partner id of the offer this place belongs to.
	 */
	public void setParentIndex(String parentIndex) {
		this.parentIndex = parentIndex;
	}
}
