package it.codegen.mobile.dialogtraveller.util;

import android.os.Handler;
import android.os.Message;

import it.codegen.mobile.dialogtraveller.objects.City;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;

/**
 * Single shared itinerary state for the app. Construction also starts the background city-list
 * download, so the first access to INSTANCE triggers network work.
 */
public enum ItineraryManager {
	INSTANCE;

	private Date fromDate;
	private Date toDate;

	private int noOfNights;
	private int finalNightCount;
	private boolean isDateFromNumbers = true;

	private List<ItineraryDay> dayList = new ArrayList<ItineraryDay>();

	private onCityListLoaded cityListLoadedListener;
	private JSONArray cityList = new JSONArray();
	private boolean isCityListLoaded = false;
	private Thread cityLoader;
	private int selectedDay = -1;

	private boolean isChanged = true;

	ItineraryManager() {
		// loadSavedData always returns false, so defaults are always applied here.
		if (!loadSavedData()) {
			setDefaultData();
		}
		loadCityList();
	}

	public boolean isDate() {
		return isDateFromNumbers;
	}

	public void setDate(boolean isDate) {
		this.isDateFromNumbers = isDate;
	}

	public boolean isDateFromNumbers() {
		return isDateFromNumbers;
	}

	public void setDateFromNumbers(boolean isDateFromNumbers) {
		this.isDateFromNumbers = isDateFromNumbers;
	}

	public boolean isChanged() {
		return isChanged;
	}

	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}

	/**
	 * 
	 * Sets the default travel dates, starting one month from today, and the
	 * default night counts.
	 * 
	 */

	public void setDefaultData() {
		GregorianCalendar cal = new GregorianCalendar();

		cal.add(Calendar.MONTH, 1);
		fromDate = getTimeLessDate(cal.getTime());

		cal.add(Calendar.DAY_OF_MONTH, Constants.DEFAULT_DATE_COUNT);
		toDate = getTimeLessDate(cal.getTime());

		noOfNights = Constants.DEFAULT_DATE_COUNT;
		finalNightCount = Constants.DEFAULT_DATE_COUNT;
	}

	private boolean loadSavedData() {
		return false;
	}

	private void setNightCount() {
		Calendar startCal = GregorianCalendar.getInstance();
		startCal.setTime(fromDate);
		startCal.set(Calendar.HOUR_OF_DAY, 0);
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);
		long startTime = startCal.getTimeInMillis();

		Calendar endCal = GregorianCalendar.getInstance();
		endCal.setTime(toDate);
		endCal.set(Calendar.HOUR_OF_DAY, 0);
		endCal.set(Calendar.MINUTE, 0);
		endCal.set(Calendar.SECOND, 0);
		long endTime = endCal.getTimeInMillis();

		// Difference in whole days between the two midnights. A daylight-saving shift can make it
		// an hour short or over, which is why it is rounded to the nearest day.
		double lNights = (endTime - startTime) / (1000.0 * 60.0 * 60.0 * 24.0);

		double roundNights = Math.round(lNights);
		// The count includes both end days: from the 1st to the 4th gives 3.0, rounded to 3,
		// plus 1, so 4. If toDate is before fromDate the result goes below 1 and is clamped to 1.
		finalNightCount = (int) roundNights + 1;
		if (finalNightCount < 1) {
			finalNightCount = 1;
		}

	}

	public int getNights() {
		return noOfNights;
	}

	public int getFinalNightCount() {

		// In date mode the count is recomputed from the dates on every call. In number mode it
		// simply mirrors the nights that were set.
		if (!isDateFromNumbers) {
			setNightCount();
		} else {
			finalNightCount = noOfNights;
		}
		return finalNightCount;
	}

	public String[] getFromDateString() {
		SimpleDateFormat dateformatter = new SimpleDateFormat(
				"dd MM/yyyy EEEE");
		return dateformatter.format(fromDate).split(" ");
	}

	public String[] getToDateString() {
		SimpleDateFormat dateformatter = new SimpleDateFormat(
				"dd MM/yyyy EEEE");
		return dateformatter.format(toDate).split(" ");
	}

	public Date getFromDate() {
		return fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = getTimeLessDate(fromDate);
	}

	public void setToDate(Date toDate) {
		this.toDate = getTimeLessDate(toDate);
	}

	/**
	 * Setting a night count switches the manager to number mode, so later getFinalNightCount calls
	 * ignore the dates.
	 */
	public void setNights(int nights) {
		this.noOfNights = nights;
		isDateFromNumbers = true;
	}

	public void setDayList(List<ItineraryDay> days) {
		// Copied first, as the caller may pass back the list from getDayList.
		days = new ArrayList<ItineraryDay>(days);
		dayList.clear();
		dayList.addAll(days);

		try {

			// The mode is inferred from the third element of the first day's text. A value longer
			// than two characters is treated as a year and selects date mode. Any failure, such as
			// an empty list or a short array, leaves the mode unchanged.
			String yearText = INSTANCE.getDayList()
					.get(0).getDayText()[2];
			if (yearText != null && yearText.length() > 2) {
				INSTANCE.setDate(false);
			} else {
				INSTANCE.setDate(true);
			}

		} catch (Exception e) {

		}

	}

	public List<ItineraryDay> getDayList() {
		return dayList;
	}

	public void addCityToDate(int dayPosition, City city) {
		// dayList is assigned once at declaration and never set to null, so this check always
		// passes. An out-of-range dayPosition still throws.
		if (dayList != null) {
			dayList.get(dayPosition).addCity(city);
		}
	}

	public void addDay(ItineraryDay dayItem) {
		dayList.add(dayItem);
	}

	public void addDayToList(ItineraryDay dayItem) {
		dayList.add(dayItem);
		// Adding or removing a day resets noOfNights to the list size. addDay and clearDayList
		// leave noOfNights untouched.
		noOfNights = dayList.size();
	}

	public void removeDayFromList(int position) {
		dayList.remove(position);
		noOfNights = dayList.size();
	}

	public int getDayListSize() {
		return dayList.size();
	}

	public void clearDayList() {
		dayList.clear();
	}

	private void loadCityList() {
		if (!isCityListLoaded) {
			cityLoader = new Thread(new Runnable() {
				public void run() {
					String url = Constants.BASE_URL + Constants.CITY_LIST_URL;

					GetJason jasonServiceLoader = new GetJason();

					Message msg = new Message();
					try {
						String cityString = jasonServiceLoader
								.getRemoteString(url);
						// The list and flag are written from this worker thread and read from the
						// UI thread without synchronisation.
						cityList = new JSONArray(cityString);
						msg.obj = true;
						// The handler runs on the thread it was created on, so the listener is
						// called there and not on this worker thread.
						successHandler.sendMessage(msg);
						isCityListLoaded = true;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = false;
						successHandler.sendMessage(msg);
						isCityListLoaded = false;
					}
				}
			});
			cityLoader.start();
		}

	}

	/**
	 * Returns the loaded city list
	 * 
	 * @return the city list as a JSONArray
	 */
	public JSONArray getCityList() {
		return cityList;
	}

	/**
	 * This will notify if the city list has been loaded or not
	 * 
	 * @return true if the locations are loaded, false otherwise
	 */

	public boolean isCityListLoaded() {
		return isCityListLoaded;
	}

	public void setCityListLoadedListener(
			onCityListLoaded cityListLoadedListener) {
		this.cityListLoadedListener = cityListLoadedListener;
		// Restarts the download only once the first loader thread has finished, whether it
		// succeeded or failed. A loader that is still running is left alone, and its message will
		// reach the listener set here.
		if (cityLoader != null && !cityLoader.isAlive()) {
			cityLoader = new Thread(new Runnable() {
				public void run() {
					String url = Constants.BASE_URL + Constants.CITY_LIST_URL;

					GetJason jasonServiceLoader = new GetJason();

					Message msg = new Message();
					try {
						String cityString = jasonServiceLoader
								.getRemoteString(url);
						cityList = new JSONArray(cityString);
						msg.obj = true;
						successHandler.sendMessage(msg);
						isCityListLoaded = true;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = false;
						successHandler.sendMessage(msg);
						isCityListLoaded = false;
					}
				}
			});
			cityLoader.start();
		}
	}

	/**
	 * An interface to notify the success or failure of the city list load.
	 * 
	 */

	public interface onCityListLoaded {
		public void onCityListLoad(boolean status);
	}

	private Handler successHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			/**
			 * Handles the notification of the service by notifying the initiator
			 * activity that the load has been completed.
			 */

			if (cityListLoadedListener != null) {
				// msg.obj is always set to a Boolean by the loader threads.
				boolean status = (Boolean) msg.obj;

				cityListLoadedListener.onCityListLoad(status);
			}
		}
	};

	public void addPlaceToSelectedDate(ResultObject result) {
		// Nothing is added until setSelectedDay has been called with a valid index. Names are
		// compared after trimming and lower-casing, so "Fort " and "fort" count as duplicates.
		if (selectedDay != -1
				&& checkForDuplicates(dayList.get(selectedDay)
						.getVisitingList(), result) == false) {
			dayList.get(selectedDay).getVisitingList().add(result);
			this.callUpdate();
		}

	}

	public void addActivityToSelectedDate(ResultObject result) {
		if (selectedDay != -1
				&& checkForDuplicates(
						dayList.get(selectedDay).getDoingList(), result) == false) {
			dayList.get(selectedDay).getDoingList().add(result);
			this.callUpdate();
		}

	}

	public void addHotelToSelectedDate(HotelResultObject result) {
		if (selectedDay != -1
				&& checkForDuplicates(dayList.get(selectedDay)
						.getStayingList(), result) == false) {
			dayList.get(selectedDay).getStayingList().add(result);
			this.callUpdate();
		}

	}

	public void setSelectedDay(int day) {
		this.selectedDay = day;
	}

	/**
	 * 
	 * An interface to be implemented when triggering content changes.
	 * 
	 * 
	 */
	private updateListener updateListener;

	public interface updateListener {
		public void onContentChange();
	}

	public void setUpdateListener(updateListener updateListener) {
		this.updateListener = updateListener;
	}

	private void callUpdate() {
		if (updateListener != null)
			updateListener.onContentChange();
	}

	public void triggerManualUpdare() {
		this.callUpdate();
	}

	private boolean checkForDuplicates(List<ResultObject> list,
			ResultObject result) {
		for (ResultObject item : list) {
			if (item.getName().trim().toLowerCase()
					.equals(result.getName().trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	private boolean checkForDuplicates(List<HotelResultObject> list,
			HotelResultObject result) {
		for (ResultObject item : list) {
			if (item.getName().trim().toLowerCase()
					.equals(result.getName().trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Strips the time of day by formatting and re-parsing in the default time zone, which gives
	 * local midnight. If parsing fails, the original date, time included, is returned.
	 */
	private Date getTimeLessDate(Date unFormatDate) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			unFormatDate = sdf.parse(sdf.format(unFormatDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return unFormatDate;

	}

	public String getCityListAsString() {
		String cityCodeList = "";
		for (ItineraryDay day : dayList) {
			// Each day adds a leading comma, so the first character is dropped below. An empty day
			// list returns null, not "".
			cityCodeList = cityCodeList + "," + day.getCityCodesAsString();
		}

		if (cityCodeList.length() > 0) {
			return formatCityArray(cityCodeList.substring(1));
		}
		return null;
	}

	private String formatCityArray(String list) {
		String[] cityList = list.split(",");
		String result = "";
		for (String city : cityList) {
			// Each code is matched whole against the codes already added, so "AB" stays after
			// "CAB"; empty codes match the empty first part and are skipped.
			if (!Arrays.asList(result.split(",")).contains(city)) {
				result = result + "," + city;
			}
		}

		return result.length() > 0 ? result.substring(1) : "";
	}

	/**
	 * returns a list containing all the hotels from the day list
	 * 
	 * @return the priced hotels that have a booking request
	 */
	public List<HotelResultObject> getAllHotels() {
		List<HotelResultObject> stayingList = new ArrayList<HotelResultObject>();
		for (ItineraryDay day : dayList) {
			try {
				for (HotelResultObject result : day.getStayingList()) {
					// Only hotels with a positive price and a booking request are returned. A day
					// whose staying list throws is logged and skipped.
					if (result != null && result.getPrice() > 0
							&& result.getBookingRequestJson() != null) {
						stayingList.add(result);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return stayingList;

	}

}
