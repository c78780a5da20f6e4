/*
 * Holds one day of an itinerary: the cities it covers, its lists of places to visit, activities
 * and hotel stays, and a three-part date text. Itinerary numbers days through seqNo and reads each
 * day's date via getDateObject for its from and to dates. The day title depends on the shared
 * ItineraryManager.INSTANCE date flag. Cities are kept unique by name, ignoring case and
 * surrounding spaces.
 */
package it.codegen.mobile.dialogtraveller.objects;

import it.codegen.mobile.dialogtraveller.util.ItineraryManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItineraryDay implements Serializable {
	private static final long serialVersionUID = -318015668710235110L;
	private long itineraryDaysId;
	private int itineraryId;
	/**
	 * Position of the day within its itinerary; Itinerary.setDayList assigns it in list order and
	 * Itinerary.initFields sorts days by it.
	 */
	private int seqNo;
	/**
	 * Starts at -1, and Itinerary.setDuplicateIds puts it back to -1.
	 */
	private long id;
	private List<City> cityList;
	private List<ResultObject> visitingList;
	private List<ResultObject> doingList;
	private List<HotelResultObject> stayingList;
	private String[] dayText;

	public ItineraryDay() {
		visitingList = new ArrayList<ResultObject>();
		doingList = new ArrayList<ResultObject>();
		stayingList = new ArrayList<HotelResultObject>();
		cityList = new ArrayList<City>();
		id = -1;
		// Three slots, all null until set; getDateObject joins them with spaces before parsing.
		dayText = new String[3];
	}

	public int getItineraryId() {
		return itineraryId;
	}

	public void setItineraryId(int itineraryId) {
		this.itineraryId = itineraryId;
	}

	public long getItineraryDaysId() {
		return itineraryDaysId;
	}

	public void setItineraryDaysId(long itineraryDaysId) {
		this.itineraryDaysId = itineraryDaysId;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<City> getCityList() {
		return cityList;
	}

	public void setCityList(List<City> cityList) {
		this.cityList = cityList;
	}

	public List<ResultObject> getVisitingList() {
		return visitingList;
	}

	public List<ResultObject> getDoingList() {
		if (doingList == null)
			doingList = new ArrayList<ResultObject>();
		return doingList;
	}

	public void setVisitingList(List<ResultObject> visitingList) {
		this.visitingList = visitingList;
	}

	public void setDoingList(List<ResultObject> doingList) {
		this.doingList = doingList;
	}

	public void setStayingList(List<HotelResultObject> stayingList) {
		this.stayingList = stayingList;
	}

	public List<HotelResultObject> getStayingList() {
		return stayingList;
	}
	
	public void clearAll(){
		visitingList.clear();
		doingList.clear();
		stayingList.clear();
	}

	/* [0] is day of month, [1] is month/year, [2] is day of week */
	public String[] getDayText() {
		return dayText;
	}
	
	public String getDayTitle(){
		// In date mode the title is the day of month alone; otherwise [0] and [1] are joined with
		// a slash, so "12" and "05/2013" give "12/05/2013".
		return (ItineraryManager.INSTANCE.isDate())?dayText[0]:dayText[0]+"/"+dayText[1];
	}

	public void setDayText(String[] dayText) {
		this.dayText = dayText;
	}

	public String getCityListAsString() {
		// Each name gets a leading comma and the first one is cut off, so cities A and B build
		// ",A,B" and return "A,B"; an empty list returns the prompt text instead.
		if (cityList.size() != 0) {
			String responseCities = "";
			for (City city : cityList)
				responseCities += "," + city.getCityName();
			responseCities = responseCities.substring(1);
			return responseCities;
		}
		return "Tap here to add destinations";
	}
	
	public String getCityCodesAsString() {
		if (cityList.size() != 0) {
			String responseCities = "";
			for (City city : cityList)
				responseCities += "," + city.getCityCode();
			responseCities = responseCities.substring(1);
			return responseCities;
		}
		// Unlike the name list, an empty city list yields an empty string here.
		return "";
	}

	/**
	 * The new city is dropped when its name matches an existing one after trimming and
	 * lower-casing, so " Paris" and "paris" count as the same city.
	 */
	public void addCity(City cityObject) {
		if (!checkCityExsists(cityObject.getCityName()))
			cityList.add(cityObject);
	};

	private boolean checkCityExsists(String cityName) {
		for (int i = 0; i < cityList.size(); i++) {
			String cityItem = cityList.get(i).getCityName();
			if (cityName.trim().toLowerCase().equals(cityItem.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public void removeCity(String name) {
		for (int i = 0; i < cityList.size(); i++) {
			if (cityList.get(i).getCityName().trim().toLowerCase()
					.equals(name.trim().toLowerCase())) {
				cityList.remove(i);

			}
		}
	}

	
	/**
	 * Parses "[0] [1] [2]" with the pattern "dd MM/yyyy EEEE", where the weekday name is read in
	 * the default locale; any failure, including a null part that becomes the text "null", returns
	 * null.
	 */
	public Date getDateObject(){
		Date date = null;
		try{
			SimpleDateFormat dateformatter;
			dateformatter=new SimpleDateFormat( "dd MM/yyyy EEEE");
			String dateString = dayText[0]+" "+dayText[1]+" "+dayText[2];
			date = dateformatter.parse(dateString);
		}catch(Exception e){}
		return date;
	}
	
	/**
	 * The first staying entry names the overnight stay: a CustomItinerary is shown by its title,
	 * any other hotel by its name, and an empty list gives null.
	 */
	public String getOvernightStayName(){
		if(stayingList.size()==0){
			return null;
		}else{
			String name;
			HotelResultObject result = stayingList.get(0);
			if(result instanceof CustomItinerary)
				name = result.getTitle();
			else
				name = result.getName();
      return name;
		}
		
	}
}
