/*
 * Holds the column-name constants for user rows plus a wildcard. ALL_FIELDS lists all fifteen
 * columns in declaration order.
 */
package it.codegen.mobile.dialogtraveller.entity;

public class UserStruct {

    public static String ALL = "*";
    public static String USER_ID = "user_id";
    public static String USER_NAME = "user_name";
    public static String PASSWORD = "password";
    public static String FIRST_NAME = "first_name";
    public static String LAST_NAME = "last_name";
    public static String CITY = "city";
    public static String COUNTRY = "country";
    public static String ADDRESS = "address";
    public static String EMAIL = "email";
    public static String GENDER = "gender";
    public static String PASSPORT_NIC = "passport_NIC";
    public static String PHONE = "phone";
    public static String TITLE = "title";
    public static String PROFILE_PICTURE = "profile_picture";
    public static String ACCOUNT_TYPE = "account_type";

    /**
     * The array takes the strings as they are at class load. Reassigning one of these public
     * static fields afterwards does not change it.
     */
    public static String[] ALL_FIELDS = {USER_ID, USER_NAME, PASSWORD, FIRST_NAME, LAST_NAME, CITY,
            COUNTRY, ADDRESS, EMAIL, GENDER, PASSPORT_NIC, PHONE, TITLE, PROFILE_PICTURE, ACCOUNT_TYPE};
}
