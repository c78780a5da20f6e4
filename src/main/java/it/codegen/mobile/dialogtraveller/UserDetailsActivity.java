/*
 * Hosts three pages, user details, itineraries and bookings, in a ViewPager, with three header
 * TextViews acting as tabs. Both swipes and header clicks go through the set*Tab methods, so the
 * bold, transparent header follows the current page. Positions 0, 1 and 2 map in the same order to
 * the headers, the set*Tab methods and the adapter's fragments. onDestroy calls isUpdated on the
 * itinerary and bookings instances before tearing down.
 */
package it.codegen.mobile.dialogtraveller;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.view.BookingsFragment;
import it.codegen.mobile.dialogtraveller.view.ItineraryFragment;
import it.codegen.mobile.dialogtraveller.view.UserEditFragment;

public class UserDetailsActivity extends MATABaseActivity {

	private static final String TAG = "UserDetailsActivity";
	private String []  titles = {"Details", "Itineraries", "Bookings" };
	private TextView tabOne, tabTwo, tabThree;
	private View.OnClickListener tabClickListener;
	
	private ViewPager pagerOuter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_details);
		
		pagerOuter = (ViewPager) findViewById(R.id.users_pager);		
		tabOne = (TextView)findViewById(R.id.header_item1);
		tabTwo = (TextView)findViewById(R.id.header_item2);
		tabThree = (TextView)findViewById(R.id.header_item3);
		
		setupUI();
	}
	
	private void setupUI(){
		
		FragmentStatePagerAdapter viewpagerAdapter = new ContentFragmentAdapter(getSupportFragmentManager());
		pagerOuter.setAdapter(viewpagerAdapter);
		// Swipes are routed to the same header styling as clicks; a click also calls
		// setCurrentItem, which triggers onPageSelected again when the page changes.
		this.pagerOuter.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageSelected(int arg0) {
				// Page index 0, 1 and 2 correspond to header_item1, header_item2 and header_item3.
				if(arg0 == 0){
					setDetailsTab();
				}
				else if(arg0 == 1){
					setItinerariesTab();
				}
				else if(arg0 == 2){
					setBookingsTab();
				}
			}
		});
		
		tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				switch(v.getId()){
				
				case R.id.header_item1:
					setDetailsTab();
					pagerOuter.setCurrentItem(0);
					break;
				case R.id.header_item2:
					setItinerariesTab();
					pagerOuter.setCurrentItem(1);
					break;
				case R.id.header_item3:
					setBookingsTab();
					pagerOuter.setCurrentItem(2);
					break;
				}
			}
		};
		
		tabOne.setOnClickListener(tabClickListener);
		tabTwo.setOnClickListener(tabClickListener);
		tabThree.setOnClickListener(tabClickListener);
	}
	
	/**
	 * Each set*Tab method marks one header bold on a transparent background and gives the other
	 * two normal text on a #722671 background.
	 */
	private void setDetailsTab(){
		tabOne.setTypeface(null, Typeface.BOLD);
		tabTwo.setTypeface(null, Typeface.NORMAL);
		tabThree.setTypeface(null, Typeface.NORMAL);
		
		tabOne.setBackgroundColor(Color.TRANSPARENT);
		tabTwo.setBackgroundColor(Color.parseColor("#722671"));
		tabThree.setBackgroundColor(Color.parseColor("#722671"));
	}
	
	private void setItinerariesTab(){
		tabOne.setTypeface(null, Typeface.NORMAL);
		tabTwo.setTypeface(null, Typeface.BOLD);
		tabThree.setTypeface(null, Typeface.NORMAL);
		
		tabOne.setBackgroundColor(Color.parseColor("#722671"));
		tabTwo.setBackgroundColor(Color.TRANSPARENT );
		tabThree.setBackgroundColor(Color.parseColor("#722671"));
	}

	private void setBookingsTab(){
		tabOne.setTypeface(null, Typeface.NORMAL);
		tabTwo.setTypeface(null, Typeface.NORMAL);
		tabThree.setTypeface(null, Typeface.BOLD);
		
		tabOne.setBackgroundColor(Color.parseColor("#722671"));
		tabTwo.setBackgroundColor(Color.parseColor("#722671"));
		tabThree.setBackgroundColor(Color.TRANSPARENT);
	}

	private LinearLayout createParentLayout(int layout){
		return (LinearLayout) getLayoutInflater().inflate(layout, null);
	}
	
	/**
	 * Pager adapter for the Content Viewpager
	 */
	class ContentFragmentAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Returned only for positions other than 0 to 2; since getCount is 3, the pager asks only
		 * for those three.
		 */
		SherlockFragment fragment = new SherlockFragment();

		public ContentFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			// Each page is whatever that fragment class's getInstance() returns.
			return position == 0 ? UserEditFragment.getInstance() : (position == 1 ? ItineraryFragment.getInstance() : (position == 2 ? BookingsFragment.getInstance() : fragment));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are empty because the header TextViews serve as the tab labels.
			return "";
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public int getItemPosition(Object object) {
			
			// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
			// so pages are rebuilt rather than kept.
			return POSITION_NONE;
		}

	}

	@Override
	protected void onDestroy() {
		// Called on both shared instances before super.onDestroy; their return values are not
		// used.
		ItineraryFragment.getInstance().isUpdated();
		BookingsFragment.getInstance().isUpdated();
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired in onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
}
