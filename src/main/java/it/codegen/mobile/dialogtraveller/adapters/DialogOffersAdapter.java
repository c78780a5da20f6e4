/*
 * Feeds a sticky-header list of DialogOffer items. Each row shows the offer name, its first offer
 * line, a tagline and a thumbnail, and each header shows a category name. The list library asks
 * getHeaderId for each position and groups adjacent rows with the same category id under one
 * header built by getHeaderView. Thumbnails are fetched through the shared Universal Image Loader
 * instance, which the constructor sets up with the app's configuration and the display options.
 * Tapping a row opens DialogOfferDescription with the offer passed as an extra.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.emilsjolander.components.StickyListHeaders.StickyListHeadersBaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.codegen.mobile.dialogtraveller.DialogOfferDescription;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOffer;
import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.net.URI;
import java.net.URL;
import java.util.List;

public class DialogOffersAdapter extends StickyListHeadersBaseAdapter  {

    private List<DialogOffer> offersList;
    private LayoutInflater inflater;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private Context mContext;
    

    public DialogOffersAdapter(Context context, List<DialogOffer> offersList) {
      super(context);
      this.offersList = offersList;
      inflater = LayoutInflater.from(context);
      
      imageLoader = ImageLoader.getInstance();
  	  imageLoader.init(ConnectionUtil.getImageLoaderConfig(context));
  	  // Images are cached on disk, and the fico drawable stands in while loading and when the URL
  	  // is empty. RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, and
  	  // decoding is subsampled by an integer factor.
  	  options = new DisplayImageOptions.Builder()
      .cacheOnDisc()
      .showImageForEmptyUri(R.drawable.fico)
      .showStubImage(R.drawable.fico)
      .bitmapConfig(Bitmap.Config.RGB_565)
      .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
      .build();
  	
  	mContext = context;
    }

    @Override
    public int getCount() {
      return offersList.size();
    }

    @Override
    public Object getItem(int arg0) {
      return offersList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
      return arg0;
    }

    @Override
    public View getHeaderView(int position, View convertView) {
      // A new header view is inflated on each call, and convertView is not reused.
      View v = inflater.inflate(R.layout.d_offer_list_item_header, null);
      TextView text = (TextView)v.findViewById(R.id.d_offerlist_header);
      text.setText(offersList.get(position).getCategory());
      FontUtils.setCustomFont(v, mContext.getAssets());
      return v;
    }

    @Override
    public long getHeaderId(int position) {
      // Offers of one category must sit next to each other in offersList, or the same header is
      // shown once for each separate run.
      return offersList.get(position).getCategoryID();
    }

	@Override
	protected View getView(int position, View convertView) {
		 View v = inflater.inflate(R.layout.d_offer_list_item, null);
		 final DialogOffer off = offersList.get(position);
		 TextView offerTitle = (TextView)v.findViewById(R.id.d_offers_list_item_title);
		 TextView offerText = (TextView)v.findViewById(R.id.d_offers_list_item_offer);
		 TextView offerTag = (TextView)v.findViewById(R.id.d_offers_list_item_tag);
		 ImageView offerImg = (ImageView)v.findViewById(R.id.d_offers_list_item_thumb);
		 offerTitle.setText(off.getName());
		 // Only the first entry of the offer list is shown, and it must exist, or get(0) throws.
		 offerText.setText(off.getOfferList().get(0));
		 
		 // A tagline of "-" means none and is shown blank; a null tagline would throw here.
		 if(off.getTagline().equals("-"))
			 offerTag.setText("");
		 else
			 offerTag.setText(off.getTagline());
		
		 try{
			 // rebuild the URL through URI so unsafe characters get escaped
			 URL url = new URL(off.getThumbnailURL());
			 // The multi-argument URI constructor quotes illegal characters, so a path like
			 // /img/new offer.jpg becomes /img/new%20offer.jpg.
			 URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),url.getPath(), url.getQuery(), url.getRef());
			 imageLoader.displayImage(uri.toString(), offerImg, options);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 
		 FontUtils.setCustomFont(v, mContext.getAssets());
		 
		v.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,DialogOfferDescription.class);
				i.putExtra("offer", off);
				// FLAG_ACTIVITY_NEW_TASK lets the launch work when mContext is not an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			}
		});
		
		return v;
	}
}
