package it.codegen.mobile.dialogtraveller.objects;

import it.codegen.mobile.dialogtraveller.util.Sort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An itinerary is a list of days; -1 in id and userId marks an itinerary not yet stored. Deep
 * copies come from clone(), and equality depends only on the name.
 */
public class Itinerary implements Serializable,Cloneable{

	private static final long serialVersionUID = 2773350412371687665L;
	private long id;
	private String itineraryName;
	private List<ItineraryDay> dayList;
	private int noOfNights;
	private boolean isDate;
	private Date fromDate;
	private Date toDate;
	private long userId;
	public Itinerary(){
		dayList = new ArrayList<ItineraryDay>();
		id = -1;
		userId=-1;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getItineraryName() {
		return itineraryName;
	}
	public void setItineraryName(String itineraryName) {
		this.itineraryName = itineraryName;
	}
	public List<ItineraryDay> getDayList() {
		return dayList;
	}
	public void setDayList(List<ItineraryDay> dayList) {
		// Copies the given days into a new list instead of adopting the caller's list, so the list
		// from getDayList may be passed back, numbers them in the given order for initFields' sort,
		// and resets noOfNights to the day count; passing null leaves the list empty but keeps the
		// old night count.
		this.dayList = new ArrayList<ItineraryDay>();
		if(dayList!=null){
			this.dayList.addAll(dayList);
			noOfNights = dayList.size();
			for(int i=0;i<noOfNights;i++)
				this.dayList.get(i).setSeqNo(i);
		}
	}
	/**
	 * With at least one day, the flag is recomputed from the first day's dayText[1], the
	 * month/year part, and is true only when that part is non-empty; with no days the last stored
	 * value is returned.
	 */
	public boolean isDate() {
		if(dayList.size()>0){
			ItineraryDay day = dayList.get(0);
			if(day.getDayText()[1]!=null&&day.getDayText()[1].length()>0)
				isDate = true;
			else 
				isDate = false;
		}
		return isDate;
	}
	public void setDate(boolean isDate) {
		this.isDate = isDate;
	}
	public int getNoOfNights() {
		return noOfNights;
	}
	public void setNoOfNights(int noOfNights) {
		this.noOfNights = noOfNights;
	}
	
	
	/**
	 * Derived lazily from the first day and cached; stays null if that day's text does not parse,
	 * and is then retried on the next call.
	 */
	public Date getFromDate() {
		if(fromDate==null&&dayList!=null&&dayList.size()>0){
			ItineraryDay day = dayList.get(0);
			fromDate = day.getDateObject();
		}
		return fromDate;
	}
	
	/**
	 * Sorts the days by sequence number first, then fills the cached dates afresh and the date
	 * flag, so from/to are the first and last days of the sorted list.
	 */
	public void initFields() {
		if(dayList!=null){
			noOfNights = dayList.size();
			Collections.sort(dayList, Sort.getBySeqNo());
		}
		fromDate = null;
		toDate = null;
		getFromDate();
		isDate();
		getToDate();
	}
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}
	/**
	 * Derived lazily from the last day and cached; as with the start date, an unparsable day
	 * leaves it null.
	 */
	public Date getToDate() {
		if(toDate==null&&dayList!=null&&dayList.size()>0){
			ItineraryDay day = dayList.get(dayList.size()-1);
			toDate = day.getDateObject();
		}
		return toDate;
	}
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
	/**
	 * Two itineraries are equal only when both names are non-null and equal; hashCode is not
	 * overridden to match.
	 */
	@Override
	public boolean equals(Object o) {
	    if (o instanceof Itinerary) {
	    	
	    	Itinerary itineraryToCheck = (Itinerary)o;
	    	
	    	boolean isSameName = false;
	    		isSameName = (itineraryToCheck.getItineraryName()!=null&&itineraryName!=null)?itineraryName.equals(itineraryToCheck.getItineraryName()):false;
	    	
	    		return isSameName;
	    }
	    return super.equals(o);
	}
	
	/**
	 * Deep copy through serialization, so every day and its lists are duplicated too; returns null
	 * if writing or reading fails.
	 */
	public Itinerary clone () {
        // Serialize to a byte array
        try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			oos.close();
			byte[] pickled = bos.toByteArray();
			
			// Deserialize from a byte array
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(pickled));
			return (Itinerary) ois.readObject();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        return null;
       
	}
	
	/**
	 * Resets every stored id to -1 so a cloned itinerary and all of its days, cities and places
	 * are treated as new records.
	 */
	public void setDuplicateIds(){
		this.id = -1;
		List<ItineraryDay> days = getDayList();
		if(days!=null){
			for(ItineraryDay day:days){
				day.setId(-1);
				List<City> cities = day.getCityList();
				List<ResultObject> doings = day.getDoingList();
				List<ResultObject> visitings = day.getVisitingList();
				List<HotelResultObject> stayings = day.getStayingList();
				if(cities!=null){
					for(City city:cities)
						city.setId(-1);
				}
				if(doings!=null){
					for(ResultObject object:doings)
						object.setIdDB(-1);
				}
				if(visitings!=null){
					for(ResultObject object:visitings)
						object.setIdDB(-1);
				}
				if(stayings!=null){
					for(HotelResultObject object:stayings)
						object.setIdDB(-1);
				}
			}
		}
	}
}
