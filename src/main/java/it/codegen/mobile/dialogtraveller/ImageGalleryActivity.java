/*
 * Shows a swipeable gallery of the image URLs passed in the "images" string-list extra. An
 * underline indicator tracks the current page.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.UnderlinePageIndicator;

import it.codegen.mobile.dialogtraveller.adapters.ImageGalleryPagerAdapter;

import java.util.List;

public class ImageGalleryActivity extends Activity {
	
	private List<String> imageUrls;
	private UnderlinePageIndicator indicator;
	private ViewPager pager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gallery);
		
		imageUrls = getIntent().getExtras().getStringArrayList("images");
		
		// An absent or empty list closes the screen. finish returns normally, so the setup below
		// still runs.
		if(imageUrls == null || imageUrls.size()==0){
			finish();
		}
		
		pager = ((ViewPager)findViewById(R.id.image_gallery_pager));
		indicator = ((UnderlinePageIndicator)findViewById(R.id.image_gallery_indicator));
		
		// the adapter needs the pager's measured size, so it is created after layout
		pager.post(new Runnable() {
			public void run() {
				ImageGalleryPagerAdapter pagerAdapter = new ImageGalleryPagerAdapter(getApplicationContext(),imageUrls,pager.getWidth(),pager.getHeight());
				pager.setAdapter(pagerAdapter);
				indicator.setViewPager(pager);
			}
		});
		
		// The indicator keeps a fixed underline colour and does not fade. It is bound to the pager
		// only once the posted adapter has been set.
		indicator.setSelectedColor(Color.parseColor("#FA58AC"));
		indicator.setFades(false);	
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
