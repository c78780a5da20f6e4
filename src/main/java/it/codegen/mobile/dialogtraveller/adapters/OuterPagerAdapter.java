/*
 * Backs a ViewPager with pre-built LinearLayout pages from the caller, four or five of them
 * depending on the constructor. instantiateItem adds the page for a position to the pager and
 * returns it as its key, and destroyItem removes that page again. The titles array sets both the
 * page count and the tab titles.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

public class OuterPagerAdapter extends PagerAdapter {
	private String[] titles = new String[4];
	private Context cxt;
	private LinearLayout lvOne, lvTwo, lvThree, lvFour, lvFive;

	public OuterPagerAdapter(Context c, LinearLayout lvone, LinearLayout lvtwo, LinearLayout lvthree, LinearLayout lvfour, LinearLayout lvfive, String[] title) {
		cxt = c;
		lvOne = lvone;
		lvTwo = lvtwo;
		lvThree = lvthree;
		lvFour = lvfour;
		lvFive = lvfive;
		titles = title;
	}
	
	public OuterPagerAdapter(Context c, LinearLayout lvone, LinearLayout lvtwo, LinearLayout lvthree, LinearLayout lvfour, String[] title) {
		cxt = c;
		lvOne = lvone;
		lvTwo = lvtwo;
		lvThree = lvthree;
		lvFour = lvfour;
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
		// A position beyond 4 keeps this fresh, empty layout instead of a supplied page.
		LinearLayout lv = new LinearLayout(cxt);
		if (position == 0)
			lv = lvOne;
		else if (position == 1)
			lv = lvTwo;
		else if (position == 2)
			lv = lvThree;
		else if (position == 3)
			lv = lvFour;
		else if (position == 4)
			lv = lvFive;

            
        ((ViewPager) collection).addView(lv, 0);
        return lv;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
	
}
