/*
 * Holds one itinerary row: the owning user id, the itinerary id, an exact date, and a relative
 * date kept as text. These match the columns named in ItineraryStruct.
 */
package it.codegen.mobile.dialogtraveller.entity;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ItineraryEnt {

    private static String tableName = "itinerary";

    private long userId;
    private long itineraryId;
    private Date exactDate;
    private String relativeDate;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;

    public long getItineraryId() {
        return itineraryId;
    }

    public void setItineraryId(long itineraryId) {
        this.itineraryId = itineraryId;
    }

    public Date getExactDate() {
        return exactDate;
    }

    /**
     * Stores the caller's Date object itself, and getExactDate returns that same object, so later
     * changes made to it show through here.
     */
    public void setExactDate(Date exactDate) {
        this.exactDate = exactDate;
    }

    public String getRelativeDate() {
        return relativeDate;
    }

    public void setRelativeDate(String relativeDate) {
        this.relativeDate = relativeDate;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
