/*
 * Holds the itinerary column-name constants plus a wildcard. ALL_FIELDS copies the four names at
 * class load, so reassigning a constant later leaves the array unchanged.
 */
package it.codegen.mobile.dialogtraveller.entity;

public class ItineraryStruct {
    public static String ALL = "*";
    public static String USER_ID = "user_id";
    public static String ITINERARY_ID = "itinerary_id";
    public static String EXACT_DATE = "exact_date";
    public static String RELATIVE_DATE = "relative_date";

    public static String[] ALL_FIELDS = {USER_ID, ITINERARY_ID, EXACT_DATE, RELATIVE_DATE};
}
