package it.codegen.mobile.dialogtraveller.objects;

/**
 * One city of the hotel city list: the id a hotel search for that city is made with, and its name.
 */
public class HotelCity {

	private String id, name;

	public HotelCity(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
