package it.codegen.mobile.dialogtraveller.objects;

/**
 * A note the user writes into a day's list (its title and message); it is not a search result, so
 * it has no place to open and no coordinates.
 */
public class CustomItinerary extends HotelResultObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return getTitle();
	}

	@Override
	public boolean isSearchResult() {
		return false;
	}
}
