/*
 * Carries one user's account and profile fields and their itineraries; every setter stores its
 * value with no checks, so null or empty values reach the saved file and the JSON unchanged.
 */
package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in user. It is saved to a private file with Java serialization and sent to and read
 * from the user service with Gson, so the field names below are the JSON keys of the "data" field.
 * accountType is 0 for an own account, 1 for Facebook and 2 for Google.
 */
public class User implements Serializable {

	/**
	 * Kept fixed so a user saved earlier still reads back after compatible class changes; changing
	 * it makes earlier saved files fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Renaming any field changes its JSON key and serialized form, so values from the service or
	 * an earlier saved file would no longer fill it.
	 */
	private long userId;
	private String username, password;
	private int accountType;
	private String title, firstName, lastName, phone, email;
	private String streetAddress, city, country, postalCode, idNumber, travellerType;
	/**
	 * Java serialization needs each Itinerary here to be serializable too, or writing fails with
	 * NotSerializableException; a missing key leaves this null.
	 */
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

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public String getTravellerType() {
		return travellerType;
	}

	public void setTravellerType(String travellerType) {
		this.travellerType = travellerType;
	}

	public List<Itinerary> getItineraries() {
		return itineraries;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show here and in
	 * what is saved or sent.
	 */
	public void setItineraries(List<Itinerary> itineraries) {
		this.itineraries = itineraries;
	}
}
