/*
 * Feeds a Gallery one ImageView per URL. Each image loads asynchronously through the shared
 * ImageLoader singleton and is cached in memory and on disk. A recycled view keeps its size and
 * scaling, and only its image is replaced.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;

import java.util.ArrayList;

/**
 * The slideshow gallery's images, one full-width image per URL; no URLs (null) gives an empty
 * gallery.
 */
public class GalleryAdapter extends BaseAdapter {

	private ArrayList<String> urls;
	private Context context;
	private int width;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public GalleryAdapter(ArrayList<String> urls, Context context, int width) {
		this.urls = urls;
		this.context = context;
		this.width = width;
		imageLoader = ImageLoader.getInstance();
		// Each new adapter initialises the process-wide ImageLoader singleton with the app's
		// configuration, before any displayImage call.
		imageLoader.init(ConnectionUtil.getImageLoaderConfig(context));
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		// With null urls the count is 0, so the widget asks for no position and getItem and
		// getView never read the list.
		return urls == null ? 0 : urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it follows the row, not the URL.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = (ImageView) convertView;
		// Only a freshly made view needs layout params and a scale type, because a recycled one
		// already has them.
		if (image == null) {
			image = new ImageView(context);
			image.setLayoutParams(new Gallery.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// This also replaces whatever image a recycled view was still showing.
		imageLoader.displayImage(urls.get(position), image, options);
		return image;
	}
}
