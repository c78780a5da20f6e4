package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;

/**
 * A city of an itinerary day: its name, its code in the city list and its coordinates, which the
 * geocoder fills in (-1 when it can't).
 */
public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String cityName, cityCode;
	private double latitude, longitude;

	public City() {
	}

	public City(String cityName, String cityCode) {
		this.cityName = cityName;
		this.cityCode = cityCode;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCityName() {
		return cityName;
	}

	public String getCityCode() {
		return cityCode;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
