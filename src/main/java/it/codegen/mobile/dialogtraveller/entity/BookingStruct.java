/*
 * Holds the booking column-name constants. ALL is a wildcard and ALL_FIELDS lists both columns.
 */
package it.codegen.mobile.dialogtraveller.entity;

public class BookingStruct {
    public static String ALL = "*";
    public static String USER_ID = "user_id";
    public static String BOOKING_ID = "booking_id";

    public static String[] ALL_FIELDS = {USER_ID, BOOKING_ID};
}
