package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;

/**
 * One room of a booking: its room type and the guests in it. The field names follow the keys of a
 * room in the booking reply, since a booking is sent back with Gson to cancel it.
 */
public class BookedRoom implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private int adult, child, infant;

	public String getRoomTypeName() {
		return type;
	}

	public void setRoomTypeName(String type) {
		this.type = type;
	}

	public int getAdult() {
		return adult;
	}

	public void setAdult(int adult) {
		this.adult = adult;
	}

	public int getChild() {
		return child;
	}

	public void setChild(int child) {
		this.child = child;
	}

	public int getInfant() {
		return infant;
	}

	public void setInfant(int infant) {
		this.infant = infant;
	}
}
