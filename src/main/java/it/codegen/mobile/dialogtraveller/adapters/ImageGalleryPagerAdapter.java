/*
 * Gives a ViewPager a new ImageView for each page it instantiates, loads that page's URL into it
 * through the cached ImageLoader, and removes it again when the pager drops the page. The object
 * handed back for a page is the view itself, so the pager matches pages to views by identity.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;

import java.util.List;

/**
 * The full-screen image pager: one page per URL, each image fitted into the pager's size.
 */
public class ImageGalleryPagerAdapter extends PagerAdapter {

	private Context context;
	private List<String> urls;
	private int width, height;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public ImageGalleryPagerAdapter(Context context, List<String> urls, int width, int height) {
		this.context = context;
		this.urls = urls;
		this.width = width;
		this.height = height;
		imageLoader = ImageLoader.getInstance();
		// Every adapter instance initialises the shared ImageLoader singleton before the first
		// displayImage call.
		imageLoader.init(ConnectionUtil.getImageLoaderConfig(context));
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		// Unlike the gallery adapter, this has no null check, so urls must not be null.
		return urls.size();
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		// Views are never reused here: each instantiation builds a new one, and destroyItem
		// detaches it.
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		((ViewPager) collection).addView(image, width, height);
		// The image loads after the view is attached with the pager's full width and height, so
		// FIT_CENTER scales it into that box.
		imageLoader.displayImage(urls.get(position), image, options);
		return image;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This holds because instantiateItem returns the added view itself.
		return view == object;
	}
}
