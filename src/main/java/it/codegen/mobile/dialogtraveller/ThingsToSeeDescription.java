/*
 * Shows one point of interest that arrives as a serialized ResultObject under the "result" extra.
 * Its image URLs feed a gallery, and a handler-posted runnable advances the gallery every 3
 * seconds. The HTML description is fetched on a background thread and returned as a message to
 * handlers built on the main thread. Recommend and contact fragments are also installed. The add
 * button either opens the itinerary planner or, when opened from itinerary search, shows a
 * time-picker dialog that stamps the chosen time on the item and adds it through ItineraryManager.
 * getImageUrls sets imageSize in onCreate before the slideshow first runs, and onDestroy removes
 * the slideshow runnable.
 */
package it.codegen.mobile.dialogtraveller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.adapters.GalleryAdapter;
import it.codegen.mobile.dialogtraveller.objects.BodyImage;
import it.codegen.mobile.dialogtraveller.objects.NormalContact;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.view.ContactFragment;
import it.codegen.mobile.dialogtraveller.view.RecommendFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This activity displays the images, description and contact details of a
 * point of interest
 * 
 */
public class ThingsToSeeDescription extends MATABaseActivity {

	private TextView descriptionText;
	private TextView imageName;
	private ProgressBar descriptionProgress;
	/**
	 * Both handlers are built in onCreate on the main thread, so messages sent from the loader
	 * thread in loadDescription are handled on the UI thread, where the description views can be
	 * changed.
	 */
	private Handler errorHandler, successHandler;
	private RelativeLayout layoutContainer;
	private MATAGallery imageGallery;
	private ResultObject resultItem;
	private GalleryAdapter adapter;
	private Context mContext;
	private boolean isCameFromItineraryPlanner;
	private boolean isCameFromItinerarySearch;
	private RecommendFragment fragmentRecommend;
	private ContactFragment fragmentContact;
	private Handler handler = new Handler();
	/**
	 * Number of gallery URLs, set by getImageUrls; showSlideshow wraps back to position 0 once the
	 * next position reaches it.
	 */
	private int imageSize = 0;
	private int picPosition;
	private boolean isShow = false;

	/**
	 * Each run advances the slideshow and then reposts itself 3000 ms later, so it repeats every 3
	 * seconds until removed.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			showSlideshow();
			handler.postDelayed(this, 3000);
		}
	};
	/**
	 * Dialog id passed to showDialog in handleAdd and matched in onCreateDialog.
	 */
	private static final int FROM_ITINERARY = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_things_to_see_description);
		imageGallery = (MATAGallery) findViewById(R.id.thingstosee_details_gallery);
		layoutContainer = (RelativeLayout) findViewById(R.id.thingstosee_details_container);
		imageName = (TextView) findViewById(R.id.thingstosee_detail_imagename);
		descriptionText = (TextView) findViewById(R.id.thingstosee_detail_descriptiontext);
		descriptionProgress = (ProgressBar) findViewById(R.id.thingstosee_detail_progress);
		FontUtils.setCustomFont(layoutContainer, getAssets());
		// Requires the launching intent to carry the item as a Serializable under "result"; the
		// title, images, contact data and description id all come from it.
		resultItem = (ResultObject) getIntent().getExtras().getSerializable("result");
		getSupportActionBar().setTitle(resultItem.getName());
		TextView titleText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.acb_title_text);
		titleText.setText(resultItem.getName());

		// Built before the slideshow is posted, so imageSize is already set when showSlideshow
		// first compares against it.
		final ArrayList<String> imageUrls = getImageUrls();
		isCameFromItineraryPlanner = getIntent().getExtras().getBoolean("itineraryplanner", false);
		isCameFromItinerarySearch = getIntent().getExtras().getBoolean("itinerarysearch", false);
		mContext = this;

		/*
		 * Load the Images in the Gallery
		 */
		layoutContainer.post(new Runnable() {

			@Override
			public void run() {
				// Runs after the container has been laid out, so its measured width can be handed
				// to the adapter; until then the gallery has no adapter.
				adapter = new GalleryAdapter(imageUrls, mContext, layoutContainer.getWidth());
				imageGallery.setAdapter(adapter);
				imageGallery.setSpacing(-1);
			}
		});

		// The runnable's first run, like every later one, is posted through the handler, which was
		// created on the main thread.
		handler.post(runnable);

		imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Keeps the caption in step with the selected image, whether it was reached by a
				// swipe or by the slideshow.
				setImageText(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any click opens the full-screen gallery with the whole URL list; the clicked
				// position is not passed along.
				Intent intent = new Intent(mContext, ImageGalleryActivity.class);
				intent.putStringArrayListExtra("images", imageUrls);
				startActivity(intent);
			}
		});

		successHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					String text = (String) msg.obj;
					// A response containing "Error":300 is replaced by a fallback sentence instead
					// of being rendered.
					if (text.contains("\"Error\":300")) {
						text = "No Description available";
					}
					// The response is treated as HTML; once it is set, the text is shown and the
					// spinner is hidden.
					descriptionText.setText(Html.fromHtml(text));
					descriptionText.setVisibility(View.VISIBLE);
					descriptionProgress.setVisibility(View.GONE);
					break;
				}
			}

		};

		errorHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {

				switch (message.what) {
				case 0:
					// Reached when any exception is thrown while fetching in loadDescription.
					descriptionText.setText("Unable to load description ...");
					descriptionText.setVisibility(View.VISIBLE);
					descriptionProgress.setVisibility(View.GONE);
					break;
				}
			}
		};

		// The add button is only placed in the action bar when the screen was not opened from the
		// itinerary planner.
		if (!isCameFromItineraryPlanner) {
			final LinearLayout buttonView = (LinearLayout) getLayoutInflater().inflate(R.layout.add_button_include, null);
			this.setupActionBar(buttonView);
		}

		loadDescription();
		setSocialBar();
		setContactBar();

	}

	/**
	 * From itinerary search, asks for a visit time in a dialog; otherwise it hands the item and
	 * its type to ItineraryPlanner and finishes this screen.
	 */
	public void handleAdd(View v) {

		if (isCameFromItinerarySearch) {
			showDialog(FROM_ITINERARY);
		} else {
			Intent intent = new Intent(this, ItineraryPlanner.class);
			intent.putExtra("item", resultItem);
			intent.putExtra("type", resultItem.getType());
			startActivity(intent);
			this.finish();
		}
	}

	private void setSocialBar() {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		fragmentRecommend = new RecommendFragment();

		// Uses the first image's raw link, or null when there are no images; unlike getImageUrls,
		// relative links are not prefixed here.
		String imageLink = null;
		if (resultItem.getImages().size() > 0) {
			imageLink = resultItem.getImages().get(0).getLink();
		}
		fragmentRecommend.setPostFields(resultItem.getName(), "Dialog Traveller", resultItem.getDescription(), resultItem.getDescriptionURL(), imageLink);
		ft.replace(R.id.layout_recomendationbar, fragmentRecommend);
		ft.commit();
	}

	private void setContactBar() {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		fragmentContact = new ContactFragment();
		NormalContact contact = new NormalContact();

		contact.setName(resultItem.getName());
		// Location is sent as a "latitude,longitude" string, for example 6.9 and 79.8 become
		// "6.9,79.8".
		contact.setLocation(resultItem.getLatitude() + "," + resultItem.getLongitude());
		contact.setPhoneNumber(resultItem.getPhoneNumber());
		contact.setAddress(resultItem.getAddress());
		contact.setEmail(resultItem.getEmail());

		if (contact != null) {
			fragmentContact.setContact(contact);
			ft.replace(R.id.layout_contactbar, fragmentContact);
			ft.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the recommend fragment that setSocialBar created in onCreate.
		fragmentRecommend.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dialog box to choose the time
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case FROM_ITINERARY:
			// The default time depends on the type, places or activities constants; any other type
			// starts at 0:00.
			int hour = 0, minute = 0;
			if (resultItem.getType() == Constants.TYPE_THINGS_TO_SEE) {
				hour = Constants.HOUR_PLACES;
				minute = Constants.MINUTE_PLACES;
			} else if (resultItem.getType() == Constants.TYPE_THINGS_TO_DO) {
				hour = Constants.HOUR_ACTIVITIES;
				minute = Constants.MINUTE_ACTIVITIES;
			}

			final TimePicker timePicker = new TimePicker(this);
			timePicker.setIs24HourView(false);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			AlertDialog.Builder timePickerDialog = new AlertDialog.Builder(this)
					.setMessage("Enter time to visit there")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The picked hour and minute are written into the item's own itinerary
							// time, with seconds zeroed, before the type decides whether it goes
							// to places or activities.
							resultItem.getItineraryTime().setHours(timePicker.getCurrentHour());
							resultItem.getItineraryTime().setMinutes(timePicker.getCurrentMinute());
							resultItem.getItineraryTime().setSeconds(0);
							if (resultItem.getType() == Constants.TYPE_THINGS_TO_SEE) {
								ItineraryManager.INSTANCE.addPlaceToSelectedDate(resultItem);
							} else if (resultItem.getType() == Constants.TYPE_THINGS_TO_DO) {
								ItineraryManager.INSTANCE.addActivityToSelectedDate(resultItem);
							}
							ToastFactory.createToast(getApplicationContext(), "Successfully added to the itinerary!");
							finish();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setView(timePicker);
			dialog = timePickerDialog.create();
			break;
		default:
			// Ids other than FROM_ITINERARY fall back to the superclass.
			dialog = super.onCreateDialog(id);
			break;

		}
		return dialog;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private ArrayList<String> getImageUrls() {
		List<BodyImage> images = resultItem.getImages();
		ArrayList<String> imageUrls = new ArrayList<String>();
		if (images != null) {
			for (BodyImage image : images) {
				String link = image.getLink();
				// A link with "http" nowhere in it is treated as relative and prefixed, for
				// example "img/a.jpg" becomes Constants.CONTENT_URL + "img/a.jpg".
				if (!link.contains("http")) {
					link = Constants.CONTENT_URL + image.getLink();
				}
				imageUrls.add(link);
			}
		}
		imageSize = imageUrls.size();
		return imageUrls;
	}

	private void showSlideshow() {
		// Example with 3 images: from position 2 the next is 3, 3 >= 3, so it wraps via
		// setSelection(0); from position 0 it calls gotoNext. With no images imageSize is 0, so it
		// always selects 0.
		picPosition = imageGallery.getSelectedItemPosition() + 1;
		if (picPosition >= imageSize) {
			picPosition = 0;
			imageGallery.setSelection(picPosition);
		} else
		imageGallery.gotoNext();
		setImageText(picPosition);
	}

	private void setImageText(int pos) {

		// pos indexes getImages() directly, which lines up with the gallery because getImageUrls
		// adds one URL per image in the same order; with no images the caption's parent view is
		// hidden.
		if (resultItem.getImages().size() > 0) {

			String imgText = resultItem.getImages().get(pos).getText();
			if (imgText != null && imgText.length() > 0)
				imageName.setText(imgText);
			else
				imageName.setText(resultItem.getName());

		} else
			((View) imageName.getParent()).setVisibility(View.GONE);
	}

	private void loadDescription() {
		// The description endpoint is addressed by the item's id appended to the base and
		// description paths.
		final String url = Constants.BASE_URL + Constants.GEN_DESCRIPTION_URL + resultItem.getId();

		final GetJason remoteLoader = new GetJason();

		// The network call runs off the main thread; the result is sent as what=0 with the string
		// in obj, and any exception becomes an empty what=0 message to errorHandler.
		Thread imageThread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String descriptionTextString = remoteLoader.GetJason(url);
					Message message = new Message();
					message.what = 0;
					message.obj = descriptionTextString;
					successHandler.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(0);
				}
			}
		});
		imageThread.start();
	}

	@Override
	protected void onStop() {
		adapter = null;
		super.onStop();
		// Pairs with activityStart in onStart for analytics.
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The slideshow reposts itself; it ends with the screen.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * Sets up the custom action bar holding the given button.
	 */
	@SuppressLint("NewApi")
	private void setupActionBar(final LinearLayout button) {
		Display display = getWindowManager().getDefaultDisplay();
		int width;
		// API 13 and above measure the display with getSize; older versions use getWidth.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}

		// The title area takes 65% of the screen width, rounded up, for example 720 px gives 468.
		int newWidth = (int) Math.ceil(width * 0.65);

		final View acbView = getLayoutInflater().inflate(R.layout.actionbar_with_button, null);
		RelativeLayout textLayout = (RelativeLayout) acbView.findViewById(R.id.acb_title_text_container);
		ViewGroup.LayoutParams params = textLayout.getLayoutParams();
		params.width = newWidth;
		LinearLayout buttonContainer = (LinearLayout) acbView.findViewById(R.id.acb_button_container);
		int actionBarHeight = getSupportActionBar().getHeight();

		ImageButton slideButton = (ImageButton) textLayout.findViewById(R.id.acb_slide_button);
		slideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggle();
			}
		});

		buttonContainer.addView(button);
		final TextView title = (TextView) textLayout.findViewById(R.id.acb_title_text);
		title.setText(getSupportActionBar().getTitle());

		FontUtils.setCustomFont(textLayout, getAssets());

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// The title was copied into the custom view above, because the default title display is
		// turned off here.
		getSupportActionBar().setCustomView(acbView);
		
		button.post(new Runnable() {

			@Override
			public void run() {
				// Posted so that it runs after the button has been attached and has layout params;
				// it then matches the button's height to the action bar height at that moment.
				ViewGroup.LayoutParams params = button.getLayoutParams();
				params.height = getSupportActionBar().getHeight();
				button.setLayoutParams(params);
			}
		});

	}
}
