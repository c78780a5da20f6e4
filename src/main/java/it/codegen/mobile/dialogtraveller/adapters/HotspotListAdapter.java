/*
 * Shows hotspot items as a title with a thumbnail and opens a detail screen for the tapped item.
 * Each getView call inflates a new row, so a recycled view is never reused and no state carries
 * over between rows. The image setup matches the hotel result list: the shared ImageLoader
 * singleton is configured in the constructor, and thumbnails load asynchronously with the fico
 * drawable as placeholder. Only the text area and the thumbnail handle taps, and both go through
 * launchDescription.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.codegen.mobile.dialogtraveller.HotspotDetailActivity2;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.HotspotItem;
import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class HotspotListAdapter extends ArrayAdapter<HotspotItem>{

	private Context mcContext;
	private List<HotspotItem> items;
	private LayoutInflater inflater;
	private int resourceId;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public HotspotListAdapter(Context _mcContext, int _resourceId,
			List<HotspotItem> _items) {
		// The 0 passed as the row resource is never used by ArrayAdapter, because getView is
		// overridden and inflates resourceId itself.
		super(_mcContext, 0, _items);
		items = _items;
		this.mcContext = _mcContext;
		
		inflater = (LayoutInflater)mcContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		resourceId = _resourceId;
		
		imageLoader = ImageLoader.getInstance();
		// This configures the process-wide ImageLoader instance again each time an adapter is
		// built.
		imageLoader.init(ConnectionUtil.getImageLoaderConfig(_mcContext));
		options = new DisplayImageOptions.Builder().cacheOnDisc()
				.showImageForEmptyUri(R.drawable.fico)
				.showStubImage(R.drawable.fico)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// convertView is ignored, so each call pays for a full inflation and font setup but never
		// has to reset stale views.
		View view = inflater.inflate(resourceId, parent, false);
		final HotspotItem item = items.get(position);
		TextView title = (TextView)view.findViewById(R.id.hotspot_list_item_title);
		ImageView thumbnail =(ImageView)view.findViewById(R.id.hotspot_list_thumb);
		RelativeLayout textContainer =(RelativeLayout)view.findViewById(R.id.hotspot_list_item_textcontainer);
		// The text container and the thumbnail get identical listeners; a tap elsewhere in the row
		// does nothing.
		textContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				launchDescription(item);
				
			}
		});
		thumbnail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				launchDescription(item);
				
			}
		});
		title.setText(item.getName());
		try {
			URL url=new URL(item.getThumbPath());
			// Rebuilding the URL through the multi-argument URI constructor percent-encodes
			// illegal characters such as spaces. A bad URL only prints the exception, and the row
			// keeps the layout's default image.
			URI uri=new URI(url.getProtocol(),url.getUserInfo(),url.getHost(),url.getPort(),url.getPath(),url.getQuery(),url.getRef());
			imageLoader.displayImage(uri.toString(), thumbnail, options);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		FontUtils.setCustomFont(view, mcContext.getAssets());
		
		return view;
	}
	
	/**
	 * Sends the whole item under the hotspot key; HotspotItem must therefore be a type that
	 * Intent.putExtra accepts.
	 */
	private void launchDescription(HotspotItem item){
		Intent intent = new Intent(mcContext,
				HotspotDetailActivity2.class);
		intent.putExtra("hotspot", item);
		mcContext.startActivity(intent);
	}
	
}
