/*
 * Holds the column-name constants for itinerary detail rows. ALL_FIELDS lists all four, but puts
 * ACTIVITY_ID before ACTIVITY_TYPE, unlike the declaration order.
 */
package it.codegen.mobile.dialogtraveller.entity;

public class ItineraryDetailStruct {

    public static String ALL = "*";
    public static String ITINERARY_DETAIL_ID = "itinerary_detail_id";
    public static String ACTIVITY_TYPE = "activity_type";
    public static String ACTIVITY_ID = "activity_id";
    public static String ITINERARY_ID = "itinerary_id";

    public static String[] ALL_FIELDS = {ITINERARY_DETAIL_ID, ACTIVITY_ID, ACTIVITY_TYPE, ITINERARY_ID};
}
