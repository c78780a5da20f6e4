/*
 * Holds the preference column-name constants and a wildcard. ALL_FIELDS lists the id and text
 * columns.
 */
package it.codegen.mobile.dialogtraveller.entity;

public class PreferenceStruct {
    public static String ALL = "*";
    public static String PREFERENCE_ID = "preference_id";
    public static String PREFERENCE_ABOUT = "preference_about";

    public static String[] ALL_FIELDS = {PREFERENCE_ID, PREFERENCE_ABOUT};
}
