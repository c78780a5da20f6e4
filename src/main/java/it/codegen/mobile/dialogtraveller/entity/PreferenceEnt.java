/*
 * Holds one preference row, an int id and its text, matching the columns in PreferenceStruct. It
 * has only getters and setters and does no validation.
 */
package it.codegen.mobile.dialogtraveller.entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PreferenceEnt {

    private static String tableName = "preference";

    private int preferenceId;
    private String preferenceAbout;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;

    public int getPreferenceId() {
        return preferenceId;
    }

    public void setPreferenceId(int preferenceId) {
        this.preferenceId = preferenceId;
    }

    public String getPreferenceAbout() {
        return preferenceAbout;
    }

    public void setPreferenceAbout(String preferenceAbout) {
        this.preferenceAbout = preferenceAbout;
    }
}
