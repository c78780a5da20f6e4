/*
 * Holds search criteria (the stay dates, the night count, and the rooms with their guests) and
 * turns them into a URL-encoded price request, a pax JSON object and display strings. INSTANCE is
 * the live copy; INSTANCE_TEMP is a snapshot filled by saveToTemp and read back by
 * restoreFromTemp. Both date setters recompute the night count. getRoomList, getRoom and
 * setRoomList each put in a default room of one adult aged 25 whenever the list would otherwise be
 * empty.
 */
package it.codegen.mobile.dialogtraveller.util;

import it.codegen.mobile.dialogtraveller.objects.RoomSearchItem;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum SearchDetailManager {
	INSTANCE, INSTANCE_TEMP;

	private List<RoomSearchItem> roomsList;
	private Date fromDate;
	private Date toDate;
	private int noOfNights;
	private boolean isDataUpdated;
	
	/**
	 * Runs once for each of the two constants, so both start with the same default dates and one
	 * default room.
	 */
	SearchDetailManager(){
		roomsList = new ArrayList<RoomSearchItem>();
		isDataUpdated = false;
		setDefaultData();
		setNightCount();
	}
	
	/**
	 * Check-in is two days from now and check-out one day later, which gives the one-night
	 * default.
	 */
	private void setDefaultData(){
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(GregorianCalendar.MONTH, 0);
		cal.add(GregorianCalendar.DATE, 2);
		fromDate = cal.getTime();
		cal.add(GregorianCalendar.DATE, 1);
		toDate = cal.getTime();
		noOfNights = 1;
		RoomSearchItem room = new RoomSearchItem("1");
		room.addAdult("25");
		roomsList.add(room);
	}
	
	public void resetData(){
		roomsList.clear();
		setDefaultData();
	}
	
	public void clearRoomList(){
		roomsList.clear();	
	}
	
	public void addDefaultRoom(){
		RoomSearchItem room = new RoomSearchItem("1");
		room.addAdult("25");
		roomsList.add(room);		
	}
	
	/**
	 * The given rooms are copied into the held list, so later changes to the caller's list don't
	 * affect it; an empty list becomes one default room.
	 */
	public void setRoomList(List<RoomSearchItem> list){
		roomsList.clear();
		if(list.size() == 0){
			RoomSearchItem room = new RoomSearchItem("1");
			room.addAdult("25");
			roomsList.add(room);
		}else{
			roomsList.addAll(list);
		}
	}
	
	public List<RoomSearchItem> getRoomList(){
		if(roomsList.size() == 0) {
			RoomSearchItem room = new RoomSearchItem("1");
			room.addAdult("25");
			roomsList.add(room);
		}
		
		return roomsList;
	}
	
	/**
	 * Builds one JSON entry per room with the counts and ages of adults, children and infants,
	 * numbering rooms "1", "2" and so on by position. It adds the id, check-in date and night
	 * count, then URL-encodes the whole object and appends it to the price URL.
	 */
	public String getPriceRequest(String id) throws Exception{
		JSONObject request = new JSONObject();
		
		request.put("code", id);
		request.put("from_date", dateToRequestString(fromDate));
		request.put("nights", noOfNights);
		JSONArray roomsArray = new JSONArray();
		for(int i=0; i<roomsList.size();i++) {
			JSONObject room = new JSONObject();
			room.put("id", String.valueOf(i+1));
			JSONObject adult = new JSONObject();
			JSONObject child = new JSONObject();
			JSONObject infant = new JSONObject();
			
			adult.put("count",roomsList.get(i).getAdultCount());
			adult.put("age", roomsList.get(i).getAdultAges());
			
			child.put("count",roomsList.get(i).getChildCount());
			child.put("age", roomsList.get(i).getChildAges());

			infant.put("count",roomsList.get(i).getInfantCount());
			infant.put("age", roomsList.get(i).getInfantAges());
			
			room.put("adult", adult);
			room.put("child", child);
			room.put("infant", infant);
			roomsArray.put(room);
		}
		
		request.put("rooms", roomsArray);
		String urlString = Constants.BASE_URL + Constants.LOAD_PRICE_URL + URLEncoder.encode(request.toString());
		return urlString; 
	}
	
	/**
	 * Uses the layout of one room from getPriceRequest, but takes only the first room and places
	 * it under "pax" with id "1". The list must not be empty, or get(0) throws.
	 */
	public JSONObject getPaxJSON() throws Exception{
		JSONObject request = new JSONObject();
		request.put("from_date", dateToRequestString(fromDate));
		request.put("nights", noOfNights);
		JSONObject room = new JSONObject();
		room.put("id", "1");
		JSONObject adult = new JSONObject();
		JSONObject child = new JSONObject();
		JSONObject infant = new JSONObject();	
		adult.put("count",roomsList.get(0).getAdultCount());
		adult.put("age", roomsList.get(0).getAdultAges());
		
		child.put("count",roomsList.get(0).getChildCount());
		child.put("age", roomsList.get(0).getChildAges());

		infant.put("count",roomsList.get(0).getInfantCount());
		infant.put("age", roomsList.get(0).getInfantAges());
		
		room.put("adult", adult);
		room.put("child", child);
		room.put("infant", infant);
		request.put("pax", room);
		return request;
	}
	
	/**
	 * Produces eight digits (day, month, year) with no separators.
	 */
	private String dateToRequestString(Date date){
		SimpleDateFormat dateformatter = new SimpleDateFormat("dd MM yyyy");
		return dateformatter.format(date).replace(" ", "");
	}
	
	private String getFormattedDate(Date date){
		SimpleDateFormat dateformatter = new SimpleDateFormat("dd/MM/yyyy");
		String dateString = dateformatter.format(date);
		return dateString;
	}
	
	public int getRoomCount(){
		return roomsList.size();
	}
	
	/**
	 * Both dates are cut to midnight (their milliseconds kept) and the day difference rounded to
	 * the nearest whole day, so a 23- or 25-hour day across a daylight-saving change, or stray
	 * milliseconds, still yield whole nights; a result below 1 is clamped to 1.
	 */
	private void setNightCount(){
        Calendar start = GregorianCalendar.getInstance();
        start.setTime(fromDate);
        start.set(Calendar.HOUR_OF_DAY,0); 
        start.set(Calendar.MINUTE,0); 
        start.set(Calendar.SECOND,0);  
        
        long startTime = start.getTimeInMillis();

        Calendar end = GregorianCalendar.getInstance();
        end.setTime(toDate);
        end.set(Calendar.HOUR_OF_DAY,0); 
        end.set(Calendar.MINUTE,0); 
        end.set(Calendar.SECOND,0);
        long endTime = end.getTimeInMillis();
        
        // Two midnights 48 hours apart give 172800000 / 86400000 = 2.0 nights. Across a 23-hour
        // day the quotient is about 0.96, which rounds to 1.
        double lNights = (endTime-startTime)/(1000.0*60*60*24);
        
        long roundNights = Math.round(lNights);
        
        noOfNights = (int) roundNights;
        
        if(noOfNights < 1) noOfNights = 1;
	}
	
	public int getNights(){
		return noOfNights;
	}
	
	/**
	 * Returns null when position is past the end of a non-empty list. On an empty list it adds and
	 * returns a default room, whatever the position. A negative position makes get throw.
	 */
	public RoomSearchItem getRoom(int position){
		RoomSearchItem result = null;
		if(position < roomsList.size())
			result = roomsList.get(position);
		else if(roomsList.size() == 0){
			result = new RoomSearchItem("1");
			result.addAdult("25");	
			roomsList.add(result);	
		}
		return result;
	}
	
	public void addRoom(RoomSearchItem room){
		roomsList.add(room);
	}
	
	public void removeRoom(int position){
		try{
			roomsList.remove(position);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * With two rooms and three nights this reads "Prices for 2 rooms, 3 nights from ", followed by
	 * both dates as dd/MM/yyyy and a full stop.
	 */
	public String getSummeryString(){
		String summeryText = "Prices for ";
		if(getRoomCount() == 1){
			summeryText += "one room, ";
		}else{
			summeryText += getRoomCount() + " rooms, ";
		}
		if(noOfNights == 1){
			summeryText += "one night ";
		}else{
			summeryText += noOfNights + " nights ";
		}
		summeryText += "from " + getFormattedDate(fromDate) + " to " + getFormattedDate(toDate) + ".";
		return summeryText;
	}
	
	/**
	 * The pattern holds two spaces, so the split gives the day, then month/year, then the weekday
	 * name.
	 */
	public String[] getFromDateString(){
		SimpleDateFormat dateformatter = new SimpleDateFormat("dd MM/yyyy EEEE");
		return dateformatter.format(fromDate).split(" ");
	}
	
	public String[] getToDateString(){
		SimpleDateFormat dateformatter = new SimpleDateFormat("dd MM/yyyy EEEE");
		return dateformatter.format(toDate).split(" ");
	}
	
	public Date getFromDate(){
		return fromDate;
	}
	
	public Date getToDate(){
		return toDate;
	}
	
	public void setFromDate(Date date){
		this.fromDate = date;
		setNightCount();
	}	
	
	public void setToDate(Date date){
		this.toDate = date;
		setNightCount();
	}
	
	/**
	 * Always copies INSTANCE into INSTANCE_TEMP, whichever constant it is called on. The two lists
	 * hold the same RoomSearchItem objects, so editing a room after saving also changes the
	 * snapshot. restoreFromTemp undoes only rooms being added or removed.
	 */
	public void saveToTemp(){
		INSTANCE_TEMP.fromDate = INSTANCE.fromDate;
		INSTANCE_TEMP.toDate = INSTANCE.toDate;
		INSTANCE_TEMP.noOfNights = INSTANCE.noOfNights;
		INSTANCE_TEMP.roomsList.clear();
		INSTANCE_TEMP.roomsList.addAll(INSTANCE.roomsList);		
	}
	
	/**
	 * The reverse of saveToTemp; the night count is copied rather than recomputed.
	 */
	public void restoreFromTemp(){
		INSTANCE.fromDate = INSTANCE_TEMP.fromDate;
		INSTANCE.toDate = INSTANCE_TEMP.toDate;
		INSTANCE.noOfNights = INSTANCE_TEMP.noOfNights;
		INSTANCE.roomsList.clear();
		INSTANCE.roomsList.addAll(INSTANCE_TEMP.roomsList);		
	}
	
	public boolean isDataUpdated() {
		return isDataUpdated;
	}

	public void setDataUpdated(boolean isDataUpdated) {
		this.isDataUpdated = isDataUpdated;
	}
}
