package it.codegen.mobile.dialogtraveller.objects;

/**
 * A hotel search result: a ResultObject plus the product code that prices and bookings are asked
 * for, its star rating, the last price found and the booking request kept for an itinerary.
 * A rating of -1 means none, a negative price means not known yet.
 */
public class HotelResultObject extends ResultObject {

	private static final long serialVersionUID = 1L;

	private String productCode, cityCode, bookingRequestJson;
	private float starRating = -1;
	private double price = -1;

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public float getStarRating() {
		return starRating;
	}

	/**
	 * A missing or unparsable rating stores -1.
	 */
	public void setStarRating(String starRating) {
		try {
			this.starRating = Float.parseFloat(starRating);
		} catch (Exception e) {
			this.starRating = -1;
		}
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getBookingRequestJson() {
		return bookingRequestJson;
	}

	public void setBookingRequestJson(String bookingRequestJson) {
		this.bookingRequestJson = bookingRequestJson;
	}
}
