/*
 * Backs a ViewPager with pre-built LinearLayout pages from the caller, three or four of them
 * depending on the constructor. instantiateItem inserts the page for a position into the pager and
 * returns it as its key, and destroyItem removes it. The titles array gives both the page count
 * and the tab titles.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

public class SearchOuterPagerAdapter extends PagerAdapter {
	private String[] titles = new String[4];
	private Context cxt;
	private LinearLayout lvOne, lvTwo, lvThree, lvFour;

	public SearchOuterPagerAdapter(Context c, LinearLayout lvone, LinearLayout lvtwo, LinearLayout lvthree, LinearLayout lvfour, String[] title) {
		cxt = c;
		lvOne = lvone;
		lvTwo = lvtwo;
		lvThree = lvthree;
		lvFour = lvfour;
		titles = title;
	}
	
	public SearchOuterPagerAdapter(Context c, LinearLayout lvone, LinearLayout lvtwo, LinearLayout lvthree, String[] title) {
		cxt = c;
		lvOne = lvone;
		lvTwo = lvtwo;
		lvThree = lvthree;
		titles = title;
	}
	
	@Override
	public int getCount() {
	    // The page count is the length of titles, so each title needs a matching page passed to
	    // the constructor.
	    return titles.length;
	}
	
	@Override
	public void finishUpdate(View arg0) {}
	
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {}
	
	@Override
	public Parcelable saveState() {
	    return null;
	}
	
	@Override
	public void startUpdate(View arg0) {}
	
	@Override
	public void destroyItem(View collection, int position, Object view) {
	    ((ViewPager) collection).removeView((LinearLayout)view);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
	    // Identity comparison works because instantiateItem returns the page view itself as its
	    // key object.
	    return view == object;
	}
	
	@Override
	public Object instantiateItem(View collection, int position) {		
		// A position beyond 3 keeps this fresh, empty layout instead of a supplied page.
		LinearLayout lv = new LinearLayout(cxt);
		if (position == 0)
			lv = lvOne;
		else if (position == 1)
			lv = lvTwo;
		else if (position == 2)
			lv = lvThree;
		else if (position == 3)
			lv = lvFour;

            
        ((ViewPager) collection).addView(lv, 0);
        return lv;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
	
}
