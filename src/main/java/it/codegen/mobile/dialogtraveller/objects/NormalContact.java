package it.codegen.mobile.dialogtraveller.objects;

/**
 * A contact that is not a carrier number: a place or service with an address, an email and a
 * location given as "lat,lon". Coordinates are -1 when the location is missing or unparsable.
 */
public class NormalContact extends ContactItem {

	private static final long serialVersionUID = 1L;

	private String address, email;
	private double latitude = -1, longitude = -1;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setLocation(String location) {
		try {
			String[] parts = location.split(",");
			latitude = Double.parseDouble(parts[0].trim());
			longitude = Double.parseDouble(parts[1].trim());
		} catch (Exception e) {
			latitude = -1;
			longitude = -1;
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
