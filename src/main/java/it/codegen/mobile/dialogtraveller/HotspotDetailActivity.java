/*
 * Shows the details of one hotspot that arrives in the launching intent's extras: an
 * auto-advancing image gallery with captions, an HTML description fetched in the background, and a
 * three-page pager driven by header tabs. onCreate wires the views, and the gallery and page
 * containers are built in a runnable posted to the container view. Worker threads do not touch
 * views; they send Messages to successHandler or errorHandler, which run on the main thread, and
 * msg.what picks the section to update (0 for the description, 1 for the hotel list). The
 * slideshow runnable reposts itself every three seconds until onDestroy removes it.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;

import it.codegen.mobile.dialogtraveller.adapters.GalleryAdapter;
import it.codegen.mobile.dialogtraveller.adapters.ResultListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.ResultPagerAdapter;
import it.codegen.mobile.dialogtraveller.objects.BodyImage;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.HotspotItem;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HotspotDetailActivity extends SherlockMapActivity {

	private LinearLayout layoutContainer;
	private MATAGallery imageGallery;
	private GalleryAdapter adapter;
	private TextView descriptionText;
	private TextView imageName;
	private ProgressBar descriptionProgress;
	private TextView tabOne, tabTwo, tabThree;

	private HotspotItem hotspot;
	/**
	 * Receives worker-thread results on the main thread, keyed by msg.what.
	 */
	private Handler successHandler;
	private Handler errorHandler;
	/**
	 * Created with the activity, so it runs the slideshow runnable on the main thread.
	 */
	private Handler handler = new Handler();
	private Context mContext;

	private ViewPager pager;
	private ResultPagerAdapter pageAdapter;
	private ResultListAdapter whereToStayAdapter;
	private ResultListAdapter thingsToDoAdapter;
	private ResultListAdapter thingsToSeeAdapter;
	private View.OnClickListener tabClickListener;

	private List<ResultObject> whereToStayList;
	private List<ResultObject> thingsToDoList;
	private List<ResultObject> thingsToSeeList;

	private ListView whereToStayListView;
	private ListView thingsToDoListView;
	private ListView thingsToSeeListView;

	private LinearLayout whereToStayListViewParent;
	private LinearLayout thingsToSeeListViewParent;
	private LinearLayout thingsToDoListViewParent;

	/**
	 * Number of image URLs, set as a side effect of getImageUrls; it stays 0 until the gallery
	 * adapter is built and is the wrap bound in showSlideshow.
	 */
	private int imageSize = 0;
	private int picPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotspot_description3);
		imageGallery = (MATAGallery) findViewById(R.id.hotspots_details_gallery);
		layoutContainer = (LinearLayout) findViewById(R.id.hotspots_details_container);
		imageName = (TextView) findViewById(R.id.hotspot_detail_imagename);
		descriptionText = (TextView) findViewById(R.id.hotspots_detail_descriptiontext);
		descriptionProgress = (ProgressBar) findViewById(R.id.hotspots_detail_progress);
		pager = (ViewPager) findViewById(R.id.result_layout_pager);
		tabOne = (TextView) findViewById(R.id.header_item1);
		tabTwo = (TextView) findViewById(R.id.header_item2);
		tabThree = (TextView) findViewById(R.id.header_item3);
		whereToStayListView = new ListView(this);
		thingsToDoListView = new ListView(this);
		thingsToSeeListView = new ListView(this);

		FontUtils.setCustomFont(layoutContainer, this.getAssets());
		mContext = this;

		whereToStayList = new ArrayList<ResultObject>();
		thingsToDoList = new ArrayList<ResultObject>();
		thingsToSeeList = new ArrayList<ResultObject>();
		// The intent must carry a serializable "hotspot" extra; with no extras at all getExtras()
		// returns null and this line throws.
		hotspot = (HotspotItem) getIntent().getExtras().getSerializable("hotspot");
		getSupportActionBar().setTitle(hotspot.getName());

		// the gallery and pages need the container's measured width
		layoutContainer.post(new Runnable() {
			public void run() {
				// getImageUrls also sets imageSize here, and its result is copied into a fresh
				// list for the adapter.
				adapter = new GalleryAdapter(new ArrayList<String>(getImageUrls()), mContext, layoutContainer.getWidth());
				imageGallery.setAdapter(adapter);
				imageGallery.setSpacing(-1);

				whereToStayListViewParent = createParentLayout();

				thingsToDoListViewParent = createParentLayout();

				thingsToSeeListViewParent = createParentLayout();

				pageAdapter = new ResultPagerAdapter(getApplicationContext(), whereToStayListViewParent,
						thingsToDoListViewParent, thingsToSeeListViewParent);
				pager.setAdapter(pageAdapter);
			}
		});

		// Starts the slideshow loop; the runnable keeps rescheduling itself from here on.
		handler.post(runnable);

		imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setImageText(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		successHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				int id = msg.what;
				// Code 0 carries the description string, rendered as HTML, and the spinner gives
				// way to the text.
				if (id == 0) {
					String content = (String) msg.obj;
					descriptionText.setText(Html.fromHtml(content));
					descriptionText.setVisibility(View.VISIBLE);
					descriptionProgress.setVisibility(View.GONE);
				} else if (id == 1) {
					whereToStayAdapter = new ResultListAdapter(mContext, R.layout.result_list_item, whereToStayList);
					ListView lv = new ListView(mContext);
					lv.setAdapter(whereToStayAdapter);
					whereToStayListViewParent.addView(lv);
					pageAdapter.notifyDataSetChanged();
				}
			};
		};
		errorHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				int id = msg.what;
				// Only code 0 is handled here; other codes leave the screen unchanged.
				if (id == 0) {
					descriptionText.setText("Unable to load description ...");
					descriptionText.setVisibility(View.VISIBLE);
					descriptionProgress.setVisibility(View.GONE);
				}
			};
		};
		// Tab ids map to pager pages 0, 1 and 2; the tabs' restyling happens in the page-change
		// listener, so a tap only moves the pager.
		tabClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.header_item1) {
					pager.setCurrentItem(0);
				} else if (id == R.id.header_item2) {
					pager.setCurrentItem(1);
				} else if (id == R.id.header_item3) {
					pager.setCurrentItem(2);
				}
			}
		};
		tabOne.setOnClickListener(tabClickListener);
		tabTwo.setOnClickListener(tabClickListener);
		tabThree.setOnClickListener(tabClickListener);
		setupPagetListeners();
		// Must come after both handlers are assigned, since the worker thread sends to them.
		loadDescription();

	}

	/**
	 * Tells the map activity base that no route is displayed.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Prefixes Constants.CONTENT_URL to each image link; a null image list gives an empty result
	 * and sets imageSize to 0.
	 */
	private List<String> getImageUrls() {
		List<BodyImage> imageList = hotspot.getImages();
		List<String> urlList = new ArrayList<String>();
		if (imageList != null) {
			for (BodyImage image : imageList) {
				String link = Constants.CONTENT_URL + image.getLink();
				urlList.add(link);
			}
		}
		imageSize = urlList.size();
		return urlList;
	}

	/**
	 * Advances the gallery, then schedules itself again 3000 ms later on the same handler, so the
	 * loop only ends when the callback is removed.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			showSlideshow();
			handler.postDelayed(this, 3000);
		}
	};

	private void showSlideshow() {
		// Example with three images: selection at 1 gives picPosition 2, which is kept; selection
		// at 2 gives 3, which reaches imageSize, so it wraps to 0 and the gallery is reset to the
		// first item before gotoNext. With no items the selected position is -1, giving 0, which
		// also takes the reset branch.
		picPosition = imageGallery.getSelectedItemPosition() + 1;// next cycle
		if (picPosition >= imageSize) {// out of bounds, change the cycle
			picPosition = 0;
			imageGallery.setSelection(picPosition);
		}
		imageGallery.gotoNext();
		setImageText(picPosition);
	}

	private void setImageText(int position) {
		// The position indexes hotspot.getImages() directly, so it must be below that list's size.
		// With no images at all, or no image list, the caption's parent view is hidden.
		if (hotspot.getImages() == null || hotspot.getImages().isEmpty()) {
			((View) imageName.getParent()).setVisibility(View.GONE);
			return;
		}
		// An image with null or empty text is captioned with the hotspot name instead.
		String imageText = hotspot.getImages().get(position).getText();
		if (imageText != null && imageText.length() > 0) {
			imageName.setText(imageText);
		} else {
			imageName.setText(hotspot.getName());
		}
	}

	private void loadDescription() {
		// The description endpoint is keyed by the hotspot id, and the fetch runs on its own
		// thread because network calls may not block the main thread.
		final String url = Constants.BASE_URL + Constants.HOTSPOT_DESCRIPTION_URL + hotspot.getId();
		final GetJason remoteLoader = new GetJason();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String descriptionTextString = null;
					descriptionTextString = remoteLoader.GetJason(url);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = descriptionTextString;
					successHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(0);
				}

			}
		}).start();
	}

	/**
	 * Restyles the tabs whenever the page changes, whether by swipe or by tap.
	 */
	private void setupPagetListeners() {
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The selected page's tab turns bold on a transparent background; the other two
				// turn normal on white.
				if (position == 0) { // select first tab
					tabOne.setTypeface(null, Typeface.BOLD);
					tabTwo.setTypeface(null, Typeface.NORMAL);
					tabThree.setTypeface(null, Typeface.NORMAL);
					tabOne.setBackgroundColor(Color.TRANSPARENT);
					tabTwo.setBackgroundColor(Color.WHITE);
					tabThree.setBackgroundColor(Color.WHITE);
				} else if (position == 1) { // select second tab
					tabOne.setTypeface(null, Typeface.NORMAL);
					tabTwo.setTypeface(null, Typeface.BOLD);
					tabThree.setTypeface(null, Typeface.NORMAL);
					tabOne.setBackgroundColor(Color.WHITE);
					tabTwo.setBackgroundColor(Color.TRANSPARENT);
					tabThree.setBackgroundColor(Color.WHITE);
				}
				if (position == 2) { // select third tab
					tabOne.setTypeface(null, Typeface.NORMAL);
					tabTwo.setTypeface(null, Typeface.NORMAL);
					tabThree.setTypeface(null, Typeface.BOLD);
					tabOne.setBackgroundColor(Color.WHITE);
					tabTwo.setBackgroundColor(Color.WHITE);
					tabThree.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Fetches a JSON object whose keys are item ids and whose values describe hotels, appending
	 * one HotelResultObject per key to whereToStayList.
	 */
	private void loadWhereToStay(String id) {
		final String urlString = Constants.BASE_URL + Constants.HOTSPOT_WHERE_TO_STAY_URL + id;
		final GetJason remoteLoader = new GetJason();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String jSONString = remoteLoader.GetJason(urlString);

					JSONObject whereToStayListJSON = new JSONObject(jSONString);

					Iterator<String> keys = whereToStayListJSON.keys();
					while (keys.hasNext()) {
						// A per-item failure, such as a missing field, is printed and that item
						// skipped; the loop goes on with the next key.
						try {

							String currentKey = keys.next();
							JSONObject item = whereToStayListJSON.getJSONObject(currentKey);
							HotelResultObject result = new HotelResultObject();

							result.setLatitude(item.getString("lat"));
							result.setLongitude(item.getString("lng"));
							result.setType(Constants.TYPE_WHERE_TO_STAY);
							result.setDescriptionURL(item.getString("page_url"));
							result.setName(item.getString("name"));
							result.setDescription(item.getString("teaser_content"));
							result.setThumbPath(item.getString("image"));
							result.setImages(item.getString("body_images"));
							// The JSON key itself becomes the result's id.
							result.setId(currentKey);
							result.setPhoneNumber(item.getString("phone"));
							result.setProductCode(item.getString("prod_sys_code"));
							result.setCityCode(item.getString("prod_city_code"));
							whereToStayList.add(result);
						}

						catch (Exception e) {
							e.printStackTrace();
						}
						// Sent once per key, whether or not that item parsed, so the main thread
						// gets one code-1 message for every key.
						successHandler.sendEmptyMessage(1);

					}

				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(1);
				}

			}
		}

				).start();
	}

	// page container filling the width and 65% of the screen height
	private LinearLayout createParentLayout() {
		// Example: on a screen 1280 pixels high the height is (int)(0.65 × 1280) = 832 pixels.
		LinearLayout layout = new LinearLayout(getApplicationContext());
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = (int) (0.65 * displaymetrics.heightPixels);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
		layout.setLayoutParams(params);
		return layout;
	}

	@Override
	protected void onStop() {
		// Drops this activity's reference to the gallery adapter when the screen stops.
		adapter = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The slideshow reposts itself; it ends with the screen.
		handler.removeCallbacks(runnable);
	}

}
