/*
 * Stores one hotspot, parsing its coordinates from text and using -1 as the marker for a failed
 * parse or an unknown distance.
 */
package it.codegen.mobile.dialogtraveller.dialogobjects;

/**
 * A carrier Wi-Fi hotspot: its name, its position (-1 when unparsable) and its distance from the
 * user (-1 when unknown).
 */
public class DialogWiFiHotspot {

	private String hotspotName;
	/**
	 * Only distance starts at -1; latitude and longitude stay 0.0 until their setters run.
	 */
	private double latitude, longitude, distance = -1;

	public String getHotspotName() {
		return hotspotName;
	}

	public void setHotspotName(String hotspotName) {
		this.hotspotName = hotspotName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		try {
			this.latitude = Double.parseDouble(latitude);
		} catch (Exception e) {
			this.latitude = -1;
		}
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		try {
			this.longitude = Double.parseDouble(longitude);
		} catch (Exception e) {
			this.longitude = -1;
		}
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
