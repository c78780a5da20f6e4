/*
 * Shows search results as rows with a title and a thumbnail that Universal Image Loader loads
 * asynchronously. Row views are recycled through a ViewHolder stored in each row's tag. Tapping a
 * row opens ThingsToSeeDescription with the result, and adds an "itinerarysearch" flag once
 * setAsItinerarySearchResult has been called. Only the last row shows a shadow view.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.ThingsToSeeDescription;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.util.CharacterValidator;
import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class ResultListAdapter extends ArrayAdapter<ResultObject> {
    
    private List<ResultObject> items;
    private Context mcContext;
    private LayoutInflater inflater;
    private int resourceId;
    /**
     * Read when a row is clicked, not when it is built, so calling setAsItinerarySearchResult also
     * affects rows already on screen.
     */
    private boolean isItineraryResult = false;
    
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public ResultListAdapter(Context context, int textViewResourceId, List<ResultObject> items) {
        super(context, 0, items);
        this.items = items;
        this.mcContext = context;
        this.inflater = (LayoutInflater) mcContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resourceId = textViewResourceId;
        this.imageLoader = ImageLoader.getInstance();
        imageLoader.init(ConnectionUtil.getImageLoaderConfig(context));
        // Thumbnails are cached on disk and show the fico drawable while loading or when the URI
        // is empty. They decode as RGB_565, which uses two bytes per pixel instead of four.
        this.options = new DisplayImageOptions.Builder()
        .cacheOnDisc()
        .showImageForEmptyUri(R.drawable.fico)
        .showStubImage(R.drawable.fico)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .build();
    }
    
    static class ViewHolder {
    	TextView txTitle;
    	ImageView thumb;
    	LinearLayout shadow;
    }
    
    /**
     * One shared holder reference, reassigned at the start of every getView before any of its
     * fields is read.
     */
    private static ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        final ResultObject item = items.get(position);
        
        // Views are inflated and looked up only for a new row; a recycled row gets its views back
        // from the tag.
        if (convertView == null) {
        	convertView = inflater.inflate(resourceId, parent, false);
        	holder = new ViewHolder();
        	holder.txTitle = (TextView) convertView.findViewById(R.id.result_list_item_title);
        	holder.thumb = (ImageView) convertView.findViewById(R.id.result_list_item_thumb);
        	holder.shadow = (LinearLayout) convertView.findViewById(R.id.list_shadow);
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

        holder.txTitle.setText(item.getName());
        
        try {
        	String urlString = item.getThumbPath();
        	// Paths flagged by CharacterValidator are displayed through its corrected form. Other
        	// paths are rebuilt with the multi-argument URI constructor, which percent-encodes
        	// characters not legal in the path or query.
        	if (CharacterValidator.containsUnsupportedCharacters(urlString)) {
        		imageLoader.displayImage(CharacterValidator.checkCorrectedURL(urlString), holder.thumb , options);
        	} else {
	    		URL url = new URL(item.getThumbPath());
	    		URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	    		imageLoader.displayImage(uri.toString(), holder.thumb , options);	            		
        	}
        } catch (MalformedURLException e) {
            // A malformed path is only logged, and displayImage is not called for this row.
            e.printStackTrace();                            		
        } catch (URISyntaxException e) {
        	e.printStackTrace();
        }
        
        FontUtils.setCustomFont(convertView, mcContext.getAssets());
        
        // The listener is replaced on every bind, so a recycled row opens its current item rather
        // than the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               Intent intent = new Intent(mcContext, ThingsToSeeDescription.class);
               intent.putExtra("result", item);
               if (isItineraryResult)
            	   intent.putExtra("itinerarysearch", true);
               mcContext.startActivity(intent);
			}
        });
        
        
        // Visibility is set in both branches because recycled rows keep their earlier state; with
        // 5 items, only position 4 shows the shadow.
        if(position == getCount()-1) {
			holder.shadow.setVisibility(View.VISIBLE);
		} else {
			holder.shadow.setVisibility(View.GONE);
		}
        
        return convertView;
    }
    
    public void setAsItinerarySearchResult() {
    	this.isItineraryResult = true;
    }
    
}
