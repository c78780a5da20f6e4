package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in user. It is saved to a private file with Java serialization and sent to and read
 * from the user service with Gson, so the field names below are the JSON keys of the "data" field.
 * accountType is 0 for an own account, 1 for Facebook and 2 for Google.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private long userId;
	private String username, password;
	private int accountType;
	private String title, firstName, lastName, phone, email;
	private String streetAddress, city, country, postalCode, idNumber, travellerType;
	private List<Itinerary> itineraries;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getTitle() {
		return title;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public String getTravellerType() {
		return travellerType;
	}

	public List<Itinerary> getItineraries() {
		return itineraries;
	}

	public void setItineraries(List<Itinerary> itineraries) {
		this.itineraries = itineraries;
	}
}
