/*
 * Runs a popup that edits the shared hotel search held in SearchDetailManager.INSTANCE: check-in
 * and check-out dates, number of nights, room count, and the adults, children and infants in each
 * room. onCreate takes a snapshot with saveToTemp, binds the views and draws them through
 * setFields. Date pickers feed verifyFromDate and verifyToDate, the nights dialog feeds
 * verifyNights, and the rooms spinner feeds addRooms and then setRooms. Tapping a room opens
 * PaxDialogActivity, and its result comes back through onActivityResult into setRoomData. Each
 * accepted edit is written to the singleton first, and the labels are then redrawn from it.
 * doSearch finishes with RESULT_OK, while closeWindow calls restoreFromTemp and finishes without
 * setting a result.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.objects.RoomSearchItem;
import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PassengerDetailsActivity extends Activity {

	/**
	 * Labels for the check-in and check-out dates. Each date is split over three views, filled
	 * from the three parts returned by getFromDateString and getToDateString.
	 */
	private TextView fromDateNumber, fromDateRest, fromDateDay, toDateNumber,
			toDateRest, toDateDay, noOfNights;
	private Spinner roomsSpinner;
	private LinearLayout popupContainer, room1, room2, room3, room4, room5;

	/**
	 * Stays true until the spinner's first selection callback. That callback only reports the
	 * position setFields already chose, so it must not rebuild the room list.
	 */
	private boolean firstLaunch = true;

	/**
	 * Maps the spinner position to a room count: position 0 means 1 room, so position 3 means 4
	 * rooms.
	 */
	private AdapterView.OnItemSelectedListener roomListener;
	/**
	 * One listener is shared by all five room rows. It turns the clicked view's id into a 1-based
	 * room number.
	 */
	private View.OnClickListener roomSelectListener;

	/**
	 * Ids for showDialog and onCreateDialog. They must differ so each picker is created and cached
	 * separately.
	 */
	private static final int FROM_DATE_PICKER = 1;
	private static final int TO_DATE_PICKER = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Snapshots the current search so closeWindow() can roll back every change made in this
		// popup.
		SearchDetailManager.INSTANCE.saveToTemp();

		// Anchors the activity window to the bottom-right corner, so it shows as a popup rather
		// than a full screen.
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		window.setAttributes(params);

		window.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#99000000")));

		setContentView(R.layout.passenger_detail_popup);

		popupContainer = (LinearLayout) findViewById(R.id.passenger_popup_container);

		fromDateNumber = (TextView) findViewById(R.id.passenger_details_from_date_number);
		fromDateRest = (TextView) findViewById(R.id.passenger_details_from_date_ym);
		fromDateDay = (TextView) findViewById(R.id.passenger_details_from_date_day);
		toDateNumber = (TextView) findViewById(R.id.passenger_details_to_date_number);
		toDateRest = (TextView) findViewById(R.id.passenger_details_to_date_ym);
		toDateDay = (TextView) findViewById(R.id.passenger_details_to_date_day);
		roomsSpinner = (Spinner) findViewById(R.id.passenger_details_rooms_spinner);
		noOfNights = (TextView) findViewById(R.id.passenger_details_night_text);
		room1 = (LinearLayout) findViewById(R.id.passenger_details_room1);
		room2 = (LinearLayout) findViewById(R.id.passenger_details_room2);
		room3 = (LinearLayout) findViewById(R.id.passenger_details_room3);
		room4 = (LinearLayout) findViewById(R.id.passenger_details_room4);
		room5 = (LinearLayout) findViewById(R.id.passenger_details_room5);

		FontUtils.setCustomFont(popupContainer, getAssets());

		// Runs before the spinner listener is attached, so the setSelection inside setFields
		// cannot reach addRooms from here.
		setFields();

		roomListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The first callback is skipped. Later ones first resize the room list in the
				// singleton, then show that many rows, so setRooms never reads a room that does
				// not exist yet.
				if (!firstLaunch) {
					addRooms(arg2 + 1);
					setRooms(arg2 + 1);
				}
				firstLaunch = false;

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		};

		// Tapping the nights label opens a free-text dialog instead of a picker.
		noOfNights.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editNights();
			}
		});

		roomSelectListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Ids not listed fall through and do nothing. The room number becomes both the
				// intent extra and the request code in launchPaxDialog.
				switch (v.getId()) {
				case R.id.passenger_details_room1:
					launchPaxDialog(1);
					break;
				case R.id.passenger_details_room2:
					launchPaxDialog(2);
					break;
				case R.id.passenger_details_room3:
					launchPaxDialog(3);
					break;
				case R.id.passenger_details_room4:
					launchPaxDialog(4);
					break;
				case R.id.passenger_details_room5:
					launchPaxDialog(5);
					break;
				}
			}
		};

		room1.setOnClickListener(roomSelectListener);
		room2.setOnClickListener(roomSelectListener);
		room3.setOnClickListener(roomSelectListener);
		room4.setOnClickListener(roomSelectListener);
		room5.setOnClickListener(roomSelectListener);

		roomsSpinner.setOnItemSelectedListener(roomListener);

	}

	/**
	 * Redraws all labels from the singleton. After any date, nights or room change, it is the one
	 * place the screen catches up with the stored search.
	 */
	private void setFields() {
		String[] fromdates = SearchDetailManager.INSTANCE.getFromDateString();
		fromDateNumber.setText(fromdates[0]);
		fromDateRest.setText(fromdates[1]);
		fromDateDay.setText(fromdates[2]);

		String[] todates = SearchDetailManager.INSTANCE.getToDateString();
		toDateNumber.setText(todates[0]);
		toDateRest.setText(todates[1]);
		toDateDay.setText(todates[2]);

		int nights = SearchDetailManager.INSTANCE.getNights();

		// Chooses singular or plural text: 1 gives "1 Night,", 3 gives "3 Nights,", and 0 would
		// give "0 Nights,".
		String nightsText = nights == 1 ? "1 Night," : String.valueOf(nights)
				+ " Nights,";

		noOfNights.setText(nightsText);

		int selectedRomms = SearchDetailManager.INSTANCE.getRoomCount();

		// Spinner positions are 0-based and room counts 1-based, so 3 rooms selects position 2.
		// The room count must stay between 1 and the number of spinner entries.
		roomsSpinner.setSelection(selectedRomms - 1);

		setRooms(selectedRomms);

	}

	/**
	 * Shows the first count room rows and hides the rest, then fills each shown row's adult, child
	 * and infant labels. Rooms 0 to count-1 must exist in the singleton. A count outside 1 to 5
	 * matches no case and leaves the rows as they were.
	 */
	private void setRooms(int count) {
		switch (count) {
		// The labels are written with a leading space, so 2 adults shows as " 2".
		case 1:
			room1.setVisibility(View.VISIBLE);
			room2.setVisibility(View.GONE);
			room3.setVisibility(View.GONE);
			room4.setVisibility(View.GONE);
			room5.setVisibility(View.GONE);
			((TextView) room1.findViewById(R.id.passenger_details_room1a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getAdultCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getChildCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getInfantCount());
			break;
		case 2:
			room1.setVisibility(View.VISIBLE);
			room2.setVisibility(View.VISIBLE);
			room3.setVisibility(View.GONE);
			room4.setVisibility(View.GONE);
			room5.setVisibility(View.GONE);
			((TextView) room1.findViewById(R.id.passenger_details_room1a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getAdultCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getChildCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getInfantCount());

			((TextView) room2.findViewById(R.id.passenger_details_room2a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getAdultCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getChildCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getInfantCount());

			break;
		case 3:
			room1.setVisibility(View.VISIBLE);
			room2.setVisibility(View.VISIBLE);
			room3.setVisibility(View.VISIBLE);
			room4.setVisibility(View.GONE);
			room5.setVisibility(View.GONE);
			((TextView) room1.findViewById(R.id.passenger_details_room1a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getAdultCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getChildCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getInfantCount());

			((TextView) room2.findViewById(R.id.passenger_details_room2a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getAdultCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getChildCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getInfantCount());

			((TextView) room3.findViewById(R.id.passenger_details_room3a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getAdultCount());
			((TextView) room3.findViewById(R.id.passenger_details_room3c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getChildCount());
			((TextView) room3.findViewById(R.id.passenger_details_room3i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getInfantCount());
			break;
		case 4:
			room1.setVisibility(View.VISIBLE);
			room2.setVisibility(View.VISIBLE);
			room3.setVisibility(View.VISIBLE);
			room4.setVisibility(View.VISIBLE);
			room5.setVisibility(View.GONE);

			((TextView) room1.findViewById(R.id.passenger_details_room1a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getAdultCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getChildCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getInfantCount());

			((TextView) room2.findViewById(R.id.passenger_details_room2a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getAdultCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getChildCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getInfantCount());

			((TextView) room3.findViewById(R.id.passenger_details_room3a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getAdultCount());
			((TextView) room3.findViewById(R.id.passenger_details_room3c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getChildCount());
			((TextView) room3.findViewById(R.id.passenger_details_room3i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getInfantCount());

			((TextView) room4.findViewById(R.id.passenger_details_room4a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(3)
									.getAdultCount());
			((TextView) room4.findViewById(R.id.passenger_details_room4c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(3)
									.getChildCount());
			((TextView) room4.findViewById(R.id.passenger_details_room4i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(3)
									.getInfantCount());
			break;
		case 5:
			room1.setVisibility(View.VISIBLE);
			room2.setVisibility(View.VISIBLE);
			room3.setVisibility(View.VISIBLE);
			room4.setVisibility(View.VISIBLE);
			room5.setVisibility(View.VISIBLE);

			((TextView) room1.findViewById(R.id.passenger_details_room1a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getAdultCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getChildCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getInfantCount());

			((TextView) room2.findViewById(R.id.passenger_details_room2a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getAdultCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getChildCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getInfantCount());

			((TextView) room3.findViewById(R.id.passenger_details_room3a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getAdultCount());
			((TextView) room3.findViewById(R.id.passenger_details_room3c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getChildCount());
			((TextView) room3.findViewById(R.id.passenger_details_room3i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getInfantCount());

			((TextView) room4.findViewById(R.id.passenger_details_room4a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(3)
									.getAdultCount());
			((TextView) room4.findViewById(R.id.passenger_details_room4c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(3)
									.getChildCount());
			((TextView) room4.findViewById(R.id.passenger_details_room4i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(3)
									.getInfantCount());

			((TextView) room5.findViewById(R.id.passenger_details_room5a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(4)
									.getAdultCount());
			((TextView) room5.findViewById(R.id.passenger_details_room5c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(4)
									.getChildCount());
			((TextView) room5.findViewById(R.id.passenger_details_room5i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(4)
									.getInfantCount());
			break;
		}
	}

	/**
	 * showDialog calls this only the first time each id is used, and the Activity keeps the dialog
	 * for later calls. The fixed start date given to each picker here is always replaced in
	 * onPrepareDialog before it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case FROM_DATE_PICKER:

			dialog = new DatePickerDialog(PassengerDetailsActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Time.set with day, month and year builds local midnight of the
							// chosen day. The month is 0-based, as DatePicker reports it. The
							// result becomes a Date so it can be compared with the stored dates.
							Time chosenDate = new Time();
							chosenDate.set(dayOfMonth, monthOfYear, year);
							long dtDob = chosenDate.toMillis(true);

							Date selDate = new Date();
							selDate.setTime(dtDob);
							verifyFromDate(selDate);

						}
					}, 2011, 0, 1);
			((DatePickerDialog) dialog).setMessage("Enter check in date:");
			break;
		// Matches the check-in branch, but the picked date goes to verifyToDate.
		case TO_DATE_PICKER:

			dialog = new DatePickerDialog(PassengerDetailsActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							Time chosenDate = new Time();
							chosenDate.set(dayOfMonth, monthOfYear, year);
							long dtDob = chosenDate.toMillis(true);

							Date selDate = new Date();
							selDate.setTime(dtDob);
							verifyToDate(selDate);

						}
					}, 2011, 0, 1);
			((DatePickerDialog) dialog).setMessage("Enter check out date:");
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs before every showing of a cached dialog, so each picker opens on the currently stored
	 * date rather than the one last picked.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		int iDay, iMonth, iYear;
		Calendar cal;
		switch (id) {
		case FROM_DATE_PICKER:
			DatePickerDialog dateDialog = (DatePickerDialog) dialog;
			cal = new GregorianCalendar();
			cal.setTime(SearchDetailManager.INSTANCE.getFromDate());
			iDay = cal.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is 0-based, the same as updateDate expects, so no conversion is
			// needed.
			iMonth = cal.get(Calendar.MONTH);
			iYear = cal.get(Calendar.YEAR);
			dateDialog.updateDate(iYear, iMonth, iDay);
			break;
		case TO_DATE_PICKER:
			DatePickerDialog toDialog = (DatePickerDialog) dialog;
			cal = new GregorianCalendar();
			cal.setTime(SearchDetailManager.INSTANCE.getToDate());
			iDay = cal.get(Calendar.DAY_OF_MONTH);
			iMonth = cal.get(Calendar.MONTH);
			iYear = cal.get(Calendar.YEAR);
			toDialog.updateDate(iYear, iMonth, iDay);
			break;
		}

		// Called after the picker is positioned, so the base class sees the dialog already
		// updated.
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Handles a picked check-in date. Example: with check-out on the 10th, picking the 10th makes
	 * cal the 11th; the 10th is before the 11th, so check-out moves to the 11th and check-in
	 * becomes the 10th. A rejected date only shows a toast.
	 */
	private void verifyFromDate(Date selectedDate) {
		GregorianCalendar now = new GregorianCalendar();
		// Rebuilds the current day with no time part, giving local midnight, to compare with the
		// picked date.
		Date today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).getTime();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(selectedDate);
		cal.add(Calendar.DAY_OF_MONTH, 1);

		// The chosen date is built at midnight, so it is compared with today's midnight: today
		// is a check-in. A check-out on or before the chosen day moves to the day after it.
		if (selectedDate.before(today))
			ToastFactory.createToast(getApplicationContext(),
					"Sorry, cannot use this date!");
		else if (SearchDetailManager.INSTANCE.getToDate().before(cal.getTime())) {
			SearchDetailManager.INSTANCE.setToDate(cal.getTime());
			SearchDetailManager.INSTANCE.setFromDate(selectedDate);
			setFields();
		} else {
			SearchDetailManager.INSTANCE.setFromDate(selectedDate);
			setFields();
		}

	}

	/**
	 * Handles a picked check-out date. Example: with check-in on the 10th, picking the 10th fails
	 * the before test, so check-in moves to the 9th and check-out is set to the 10th. Picking the
	 * 12th stores only the check-out.
	 */
	private void verifyToDate(Date selectedDate) {

		Date today = new Date();

		// Now is compared with time of day included, while the chosen date is built at midnight,
		// so today is refused as a check-out. Nothing is stored when the date is rejected. A
		// check-in on or after the chosen day moves to the day before it.
		if (selectedDate.before(today))
			ToastFactory.createToast(getApplicationContext(),
					"Sorry, cannot use this date!");

		else if (!SearchDetailManager.INSTANCE.getFromDate().before(selectedDate)) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(selectedDate);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			SearchDetailManager.INSTANCE.setFromDate(cal.getTime());
			SearchDetailManager.INSTANCE.setToDate(selectedDate);
			setFields();
		}

		else {
			SearchDetailManager.INSTANCE.setToDate(selectedDate);
			setFields();
		}

	}

	/**
	 * Sets check-out to check-in plus the entered nights and leaves check-in unchanged. Example:
	 * check-in on the 10th with input " 3 " trims to 3, so check-out becomes the 13th. Only 1 to
	 * 59 nights are accepted.
	 */
	private void verifyNights(String nightString) {
		try {
			int nights = Integer.parseInt(nightString.trim());
			if (nights > 0 && nights < 60) {
				GregorianCalendar toDate = new GregorianCalendar();
				toDate.setTime(SearchDetailManager.INSTANCE.getFromDate());
				toDate.add(Calendar.DAY_OF_MONTH, nights);
				SearchDetailManager.INSTANCE.setToDate(toDate.getTime());
				setFields();
			} else
				ToastFactory.createToast(getApplicationContext(),
						"You have entered incorrect value!");
		} catch (Exception e) {
			ToastFactory.createToast(getApplicationContext(),
					"You have entered incorrect value!");
		}
	}

	/**
	 * Public with a View parameter, so it can be bound as a click handler.
	 */
	public void editFromDate(View v) {
		showDialog(FROM_DATE_PICKER);

	}

	public void editToDate(View v) {
		showDialog(TO_DATE_PICKER);

	}

	private void editNights() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Edit nights:");
		final EditText input = new EditText(this);
		// The phone input type gives a numeric keypad but does not limit the text to digits.
		// verifyNights rejects anything it cannot parse.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		alert.setView(input, 10, 0, 10, 0);
		// The positive button passes the raw text to verifyNights, which does all the checking.
		alert.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString();
				verifyNights(value);

			}
		});

		alert.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * The room number is passed both as the "id" extra and as the request code. onActivityResult
	 * gets it back as requestCode to know which room to update.
	 */
	private void launchPaxDialog(int id) {
		Intent intent = new Intent(this, PaxDialogActivity.class);
		intent.putExtra("id", id);
		startActivityForResult(intent, id);

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result other than RESULT_OK, such as the back key, leaves the room unchanged.
		if (resultCode == RESULT_OK) {
			setRoomData(requestCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds one room from the PaxDialogActivity result. Keys missing from the extras read as 0.
	 * Only four child ages and two infant ages are read, so childs must not exceed 4 and infants
	 * must not exceed 2.
	 */
	private void setRoomData(int roomNo, Intent data) {

		Bundle extras = data.getExtras();
		int adults = extras.getInt("adults");
		int childs = extras.getInt("childs");
		int infants = extras.getInt("infants");
		int[] childAges = new int[4];
		childAges[0] = extras.getInt("childAge1");
		childAges[1] = extras.getInt("childAge2");
		childAges[2] = extras.getInt("childAge3");
		childAges[3] = extras.getInt("childAge4");

		int[] infantAges = new int[2];
		infantAges[0] = extras.getInt("infantAge1");
		infantAges[1] = extras.getInt("infantAge2");
		// A new room replaces the old one, which the snapshot keeps for closeWindow(), so the
		// result replaces the room rather than appending to it. roomNo is the 1-based request
		// code, so room 3 is getRoom(2).
		SearchDetailManager.INSTANCE.getRoomList().set(roomNo - 1, new RoomSearchItem(String.valueOf(roomNo)));
		SearchDetailManager.INSTANCE.getRoom(roomNo - 1).clearAdults();
		SearchDetailManager.INSTANCE.getRoom(roomNo - 1).clearChilds();
		SearchDetailManager.INSTANCE.getRoom(roomNo - 1).clearInfants();

		// Every adult gets the same fixed age string. Children and infants take their ages in
		// order from the arrays, so 2 children use childAges[0] and childAges[1].
		for (int i = 0; i < adults; i++)
			SearchDetailManager.INSTANCE.getRoom(roomNo - 1).addAdult("25");
		for (int i = 0; i < childs; i++)
			SearchDetailManager.INSTANCE.getRoom(roomNo - 1).addChild(
					String.valueOf(childAges[i]));
		for (int i = 0; i < infants; i++)
			SearchDetailManager.INSTANCE.getRoom(roomNo - 1).addInfant(
					String.valueOf(infantAges[i]));

		// Only the edited room's labels are redrawn. The other rows and their visibility stay as
		// they were.
		switch (roomNo) {
		case 1:
			((TextView) room1.findViewById(R.id.passenger_details_room1a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getAdultCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getChildCount());
			((TextView) room1.findViewById(R.id.passenger_details_room1i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(0)
									.getInfantCount());
			break;
		case 2:
			((TextView) room2.findViewById(R.id.passenger_details_room2a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getAdultCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getChildCount());
			((TextView) room2.findViewById(R.id.passenger_details_room2i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(1)
									.getInfantCount());
			break;
		case 3:
			((TextView) room3.findViewById(R.id.passenger_details_room3a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getAdultCount());
			((TextView) room3.findViewById(R.id.passenger_details_room3c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getChildCount());
			((TextView) room3.findViewById(R.id.passenger_details_room3i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(2)
									.getInfantCount());
			break;
		case 4:
			((TextView) room4.findViewById(R.id.passenger_details_room4a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(3)
									.getAdultCount());
			((TextView) room4.findViewById(R.id.passenger_details_room4c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(3)
									.getChildCount());
			((TextView) room4.findViewById(R.id.passenger_details_room4i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(3)
									.getInfantCount());
			break;
		case 5:
			((TextView) room5.findViewById(R.id.passenger_details_room5a))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(4)
									.getAdultCount());
			((TextView) room5.findViewById(R.id.passenger_details_room5c))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(4)
									.getChildCount());
			((TextView) room5.findViewById(R.id.passenger_details_room5i))
					.setText(" "
							+ SearchDetailManager.INSTANCE.getRoom(4)
									.getInfantCount());
			break;
		}

	}

	/**
	 * The result is set to RESULT_OK before the connection check. The activity finishes either
	 * way, and a missing connection only adds an error toast.
	 */
	public void doSearch(View v) {
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_OK, resultIntent);
		if (!ConnectionUtil.checkInternetConnection(getApplicationContext()))
			ToastFactory.createToast(
					this,
					getResources().getString(R.string.no_internet_error),
					ToastFactory.TOAST_TYPE_ERROR);
		finish();
	}

	/**
	 * Resizes the room list to count. When growing, the loop bound stays at count while
	 * getRoomCount rises with each add. Example: 2 rooms grown to 4 skips i=0 and i=1, then adds
	 * room "3" and room "4", each with one adult. When shrinking, it removes the last index each
	 * time: 5 down to 2 removes indices 4, 3 and 2.
	 */
	private void addRooms(int count) {

		if (count == SearchDetailManager.INSTANCE.getRoomCount())
			return;

		if (count > SearchDetailManager.INSTANCE.getRoomCount()) {
			for (int i = 0; i < count; i++)
				if (i >= SearchDetailManager.INSTANCE.getRoomCount()) {
					RoomSearchItem room = new RoomSearchItem(i + 1 + "");
					room.addAdult("25");
					SearchDetailManager.INSTANCE.addRoom(room);

				}

		}

		else if (count < SearchDetailManager.INSTANCE.getRoomCount()) {
			int noOfRoomsNeedToremove = SearchDetailManager.INSTANCE
					.getRoomCount() - count;
			for (int i = 0; i < noOfRoomsNeedToremove; i++)
				SearchDetailManager.INSTANCE.removeRoom(SearchDetailManager.INSTANCE
						.getRoomCount() - 1);
		}

	}

	/**
	 * Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
	 */
	public void closeWindow(View v) {
		SearchDetailManager.INSTANCE_TEMP.restoreFromTemp();
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the EasyTracker session for this activity. It is paired with activityStop in
		// onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the EasyTracker session begun in onStart.
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		// Only calls the superclass. Returning from PaxDialogActivity refreshes nothing here,
		// since onActivityResult already redraws the changed room.
		super.onResume();
	}

}
