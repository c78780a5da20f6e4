package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One booking loaded by its reference, with its rooms. It travels as an intent extra and is sent
 * with Gson to cancel it, so the field names follow the keys of the booking reply (the dates go
 * out in Gson's date form).
 */
public class BookingItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private long bookingId;
	private String hotelCode, hotelName;
	private Date fromDate, toDate, bookingDate;
	private int adult, child, infant;
	private List<BookedRoom> rooms;

	public long getBookingId() {
		return bookingId;
	}

	public void setBookingId(long bookingId) {
		this.bookingId = bookingId;
	}

	public String getHotelCode() {
		return hotelCode;
	}

	public void setHotelCode(String hotelCode) {
		this.hotelCode = hotelCode;
	}

	public String getHotelName() {
		return hotelName;
	}

	public void setHotelName(String hotelName) {
		this.hotelName = hotelName;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public Date getBookingDate() {
		return bookingDate;
	}

	public void setBookingDate(Date bookingDate) {
		this.bookingDate = bookingDate;
	}

	public void setAdult(int adult) {
		this.adult = adult;
	}

	public void setChild(int child) {
		this.child = child;
	}

	public void setInfant(int infant) {
		this.infant = infant;
	}

	public List<BookedRoom> getBookedRooms() {
		return rooms;
	}

	public void setBookedRooms(List<BookedRoom> rooms) {
		this.rooms = rooms;
	}
}
