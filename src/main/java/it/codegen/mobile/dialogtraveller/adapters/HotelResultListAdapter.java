/*
 * Binds hotel search results into list rows and opens a detail screen when a row is tapped.
 * getView fills a reused row through a ViewHolder, starts an asynchronous thumbnail load through
 * the shared ImageLoader and a price load through LazyPriceLoader, and sets the star rating. The
 * click handler reads the same price back from LazyPriceLoader's cache when the row is tapped. The
 * two flags that change the launched Intent, the explore flag and the itinerary flag, should be
 * set before rows are bound, because each row's click handler reads them when it fires.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.codegen.mobile.dialogtraveller.AutoResizeTextView;
import it.codegen.mobile.dialogtraveller.HotelDescriptionActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.LazyPriceLoader;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class HotelResultListAdapter extends ArrayAdapter<HotelResultObject> {

	private Context mcContext;
	private List<HotelResultObject> items;
	/**
	 * Static, so one holder is shared by every instance of this adapter; it is only meaningful
	 * during a single getView call, and the click handlers do not read it.
	 */
	private static ViewHolder holder;
	private LayoutInflater inflater;
	private int resourceId;
	private ImageLoader imageLoader;
	private boolean isItineraryResult = false;
	private boolean showExploreButton = true;

	/**
	 * Shows the fico drawable while loading and for an empty URI, caches images on disk, and
	 * decodes with an integer sample size into RGB_565, which uses 2 bytes per pixel instead of 4.
	 */
	private DisplayImageOptions options;

	public HotelResultListAdapter(Context _mcContext, int _resourceId,
			List<HotelResultObject> _items) {
		super(_mcContext, 0, _items);
		items = _items;
		this.mcContext = _mcContext;

		inflater = (LayoutInflater) mcContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		resourceId = _resourceId;
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so every adapter that calls init here
		// configures the same instance.
		imageLoader.init(ConnectionUtil.getImageLoaderConfig(_mcContext));
		options = new DisplayImageOptions.Builder().cacheOnDisc()
				.showImageForEmptyUri(R.drawable.fico)
				.showStubImage(R.drawable.fico)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	public void setShowExplore(boolean showExplore) {
		showExploreButton = showExplore;
	}

	@Override
	public View getView(final int position, View _convertView, ViewGroup _parent) {
		// A new row is inflated and its views are looked up once; a recycled row gets its holder
		// back from the view tag, so every visible field below must be reset on each call.
		final HotelResultObject item = items.get(position);
		if (_convertView == null) {
			_convertView = inflater.inflate(resourceId, _parent, false);
			holder = new ViewHolder();
			holder.txTitle = (TextView) _convertView
					.findViewById(R.id.hotel_list_item_title);
			holder.txPrice = (AutoResizeTextView) _convertView
					.findViewById(R.id.hotel_list_item_price);
			holder.txPriceChar = (TextView) _convertView
					.findViewById(R.id.hotel_list_item_currency);
			holder.thumb = (ImageView) _convertView
					.findViewById(R.id.hotel_list_item_thumb);
			holder.ratingBar = (RatingBar) _convertView
					.findViewById(R.id.hotel_list_item_rating);
			holder.priceContainer = (RelativeLayout)_convertView.findViewById(R.id.hotel_list_item_price_container);
			holder.progressbar=(ProgressBar)_convertView.findViewById(R.id.hotel_list_item_price_progress);
			holder.discountPriceContainer=(LinearLayout)_convertView.findViewById(R.id.hotel_list_item_price_discount);

			_convertView.setTag(holder);
		} else {
			holder = (ViewHolder) _convertView.getTag();
		}

		holder.txTitle.setText(item.getName());

		try {
			URL url=new URL(item.getThumbPath());
			// The multi-argument URI constructor quotes characters that are illegal in a URI, so a
			// path with a space is sent as %20. If the string is not a valid URL, the exception is
			// only printed and displayImage is skipped for that row.
			URI uri=new URI(url.getProtocol(),url.getUserInfo(),url.getHost(),url.getPort(),url.getPath(),url.getQuery(),url.getRef());
			imageLoader.displayImage(uri.toString(), holder.thumb, options);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		final String prodCode = item.getProductCode();

		// Price is loaded asynchronously; show the progress bar until it arrives
		holder.txPrice.setVisibility(View.GONE);
		holder.txPriceChar.setVisibility(View.GONE);
		holder.progressbar.setVisibility(View.VISIBLE);
		// A null or empty code, or the literal text "null", shows "NA" with no currency and no
		// discount row. Any other code is trimmed and handed to LazyPriceLoader, which fills
		// priceContainer later.
		if(prodCode==null||prodCode.length()==0||prodCode.equals("null")){
			holder.txPrice.setText("NA");
			holder.txPriceChar.setText("");
			holder.txPrice.setVisibility(View.VISIBLE);
			holder.txPriceChar.setVisibility(View.VISIBLE);
			holder.progressbar.setVisibility(View.GONE);
			holder.discountPriceContainer.setVisibility(View.GONE);
		}else
			LazyPriceLoader.INSTANCE.loadPrice(prodCode.trim(),holder.priceContainer,0,0);
		float StarRating=item.getStarRating();
		// -1 marks a hotel without a rating; any other value, including 0, is shown.
		if(StarRating==-1f)
			holder.ratingBar.setVisibility(View.GONE);
		else{
			holder.ratingBar
			.setRating(StarRating);
			holder.ratingBar.setVisibility(View.VISIBLE);

		}
		_convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcContext,
						HotelDescriptionActivity.class);
				// The price extra is the cached price JSON as a string, or "NA" if the code is
				// null or nothing is cached yet, so tapping before the price arrives sends "NA".
				intent.putExtra("result", item);
				if (isItineraryResult) {
					intent.putExtra("itinerarysearch", true);
				}
				JSONObject priceCode = prodCode != null ? LazyPriceLoader.INSTANCE.getPriceFromCache(prodCode.trim()) : null;
				String priceJson = "NA";
				if (priceCode != null) {
					priceJson = priceCode.toString();
				}
				intent.putExtra("price", priceJson);
				intent.putExtra("showExplore", showExploreButton);
				mcContext.startActivity(intent);

			}
		});

		LinearLayout shadow = (LinearLayout) _convertView
				.findViewById(R.id.list_shadow);
		// Only the last row shows the shadow; every other row hides it, because recycled rows may
		// have been last before.
		if (position == getCount() - 1)
			shadow.setVisibility(View.VISIBLE);
		else
			shadow.setVisibility(View.GONE);

		FontUtils.setCustomFont(_convertView, mcContext.getAssets());

		return _convertView;
	}

	static class ViewHolder {
		TextView txTitle, txPriceChar;
		ImageView thumb;
		AutoResizeTextView txPrice;
		RatingBar ratingBar;
		ProgressBar progressbar;
		RelativeLayout priceContainer;
		LinearLayout discountPriceContainer;
	}

	/**
	 * After this call, each tap adds the itinerarysearch extra set to true.
	 */
	public void setAsItinerarySearchResult() {
		isItineraryResult = true;
	}
}
