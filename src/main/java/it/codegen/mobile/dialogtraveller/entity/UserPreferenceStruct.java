/*
 * Holds the column-name constants that pair user ids with preference ids, plus a wildcard.
 * ALL_FIELDS lists both.
 */
package it.codegen.mobile.dialogtraveller.entity;

public class UserPreferenceStruct {
    public static String ALL = "*";
    public static String USER_ID = "user_id";
    public static String PREFERENCE_ID = "preference_id";

    public static String[] ALL_FIELDS = {USER_ID, PREFERENCE_ID};
}
