/*
 * Serializable point with an id, coordinates, an alerted flag and a day index. The id holds a list
 * id and an item index separated by a colon, which getListId and getListIndex read back. checkNear
 * tells whether the last fix in a LocationInfo lies within a radius of this point.
 */
package it.codegen.mobile.dialogtraveller.objects;

import android.location.Location;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.io.Serializable;

public class AlertLocation implements Serializable{

	private static final long serialVersionUID = -9159690932021727462L;
	private String id;
	private boolean isAlerted = false;
	private double latitude;
	private double longitude;
	private int dayIndex = 0;
	
	public String getId() {
		return id;
	}

	/*
	 * Note: The ID is in the format <listID:itemIndex>
	 */
	public int getListId() {
		
		// With "3:7", this returns 3. An id with fewer than two parts, or with a non-numeric part,
		// gives 0. The id must be non-null.
		String[] splitId = id.split(":");
		int listId = 0;
		
		if(splitId.length >= 2){
			try{
				listId = Integer.parseInt(splitId[0]);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return listId;
	}

	public int getListIndex() {
		
		String[] splitId = id.split(":");
		int index = 0;

		if(splitId.length >= 2){
			try{
				// With "3:7", this returns 7, and "3:7:9" also gives 7.
				index = Integer.parseInt(splitId[1]);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return index;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isAlerted() {
		return isAlerted;
	}

	public void setAlerted(boolean isAlerted) {
		this.isAlerted = isAlerted;
	}

	public int getDayIndex() {
		return dayIndex;
	}

	public void setDayIndex(int dayIndex) {
		this.dayIndex = dayIndex;
	}

	public boolean checkNear(LocationInfo locInfo, double radius) {
		
		Location point = new Location("");
		point.setLatitude(locInfo.lastLat);
		point.setLongitude(locInfo.lastLong);
		
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		
		// Location.distanceTo returns metres, so radius is taken in metres.
		float distance = point.distanceTo(location);
		
		// A distance exactly equal to radius counts as near.
		return distance <= radius;
	}
	
}
