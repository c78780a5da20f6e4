/*
 * Pages over three existing layouts handed in by the caller. The same view objects are attached
 * when a page is instantiated and detached when it is destroyed, and they are never rebuilt.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Pages over three prepared result layouts (where to stay, things to do, things to see), without
 * titles.
 */
public class ResultPagerAdapter extends PagerAdapter {

	private LinearLayout[] pages;

	public ResultPagerAdapter(Context c, LinearLayout lvOne, LinearLayout lvTwo, LinearLayout lvThree) {
		// Argument order fixes the page order: lvOne is position 0 and lvThree is position 2.
		pages = new LinearLayout[] { lvOne, lvTwo, lvThree };
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		((ViewPager) collection).addView(pages[position], 0);
		// Returning the layout itself lets isViewFromObject match by identity.
		return pages[position];
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
