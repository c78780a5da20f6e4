/*
 * Plain getter and setter holder for one offer; being Serializable, a whole offer, lists included,
 * can be written out as one object.
 */
package it.codegen.mobile.dialogtraveller.dialogobjects;

import java.io.Serializable;
import java.util.List;

/**
 * One partner offer of the carrier: the partner, its contacts, the offer lines and the places it
 * is valid at. "-" in a text field means none.
 */
public class DialogOffer implements Serializable {

	/**
	 * A fixed id keeps serialized offers matching this class after its fields change, and it
	 * should only be changed to deliberately reject old serialized data.
	 */
	private static final long serialVersionUID = 1L;

	private String category, partnerID, name, tagline, address, descriptionText;
	private String thumbnailURL, imageURL, email, phone, fax, web;
	/**
	 * Stays 0 until setCategoryID is called.
	 */
	private int categoryID;
	/**
	 * Null until set, and the getter returns the stored list itself rather than a copy, so callers
	 * share and can change it; for serialization the list implementation must itself be
	 * serializable.
	 */
	private List<String> offerList;
	/**
	 * Each DialogOfferLocation is serializable, so the offer serializes together with its places;
	 * every location's parent index is meant to equal this offer's partnerID.
	 */
	private List<DialogOfferLocation> offerLocations;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	public String getPartnerID() {
		return partnerID;
	}

	public void setPartnerID(String partnerID) {
		this.partnerID = partnerID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public void setDescriptionText(String descriptionText) {
		this.descriptionText = descriptionText;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public List<String> getOfferList() {
		return offerList;
	}

	public void setOfferList(List<String> offerList) {
		this.offerList = offerList;
	}

	public List<DialogOfferLocation> getOfferLocations() {
		return offerLocations;
	}

	public void setOfferLocations(List<DialogOfferLocation> offerLocations) {
		this.offerLocations = offerLocations;
	}
}
