/*
 * Loads hotel prices into list-row containers. loadPrice records the URL each container was last
 * bound to. It then draws a cached result at once, or has queueJob fetch it on a five-thread pool
 * and post the parsed JSON back through a Handler. The handler draws only if the container is
 * still bound to that same URL, so a reused row never shows another row's price. Each path goes
 * through getPriceWithDiscount, which reads price and discount from the first board basis of the
 * first room of the first item. setPriceText then picks the plain layout or the struck-through
 * discount layout. flushQueue stops new fetches, and clearCache empties both maps.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single enum constant gives one shared instance, so the cache, the container map and the pool
 * are shared by every caller.
 */
public enum LazyPriceLoader {

	INSTANCE;
	
	/**
	 * Keys are held weakly, so containers the list drops can still be collected. The value is the
	 * URL most recently passed to loadPrice for that container.
	 */
	private Map<RelativeLayout, String> containers =
			Collections.synchronizedMap(new WeakHashMap<RelativeLayout, String>());
	/**
	 * One loader instance is used from all pool threads in downloadPrice.
	 */
	private GetJason remoteLoader = new GetJason();

	/**
	 * Once flushQueue sets this to false, loadPrice serves only cache hits. Nothing in this class
	 * sets it back to true.
	 */
	private boolean addToQueue = true;

	/**
	 * Written from pool threads in downloadPrice and read on the caller's thread, so it is
	 * synchronized; entries stay until clearCache.
	 */
	private final Map<String, JSONObject> cache =
			Collections.synchronizedMap(new HashMap<String, JSONObject>());
	/**
	 * Jobs beyond five wait in the executor's own queue until a thread frees up.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(5);
		
	
	/**
	 * Keys are the URL strings given to loadPrice. Stored values are never null, because
	 * downloadPrice caches only parsed objects, so null here always means a miss.
	 */
	public JSONObject getPriceFromCache(String HCode) 
	{
		if(cache.containsKey(HCode))
			return cache.get(HCode);
		else
			return null;
	}

	/**
	 * Fetches the price on one of five pool threads and hands the parsed result back through a
	 * Handler, so view updates run on the thread that created the handler. The width and height
	 * values are only passed along to downloadPrice.
	 */
	public void queueJob(final String url, final RelativeLayout container, final int width, final int height) {
		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A result whose container has since been rebound to another URL, or removed by
				// clearCache, is dropped here. downloadPrice has still cached it for the next
				// loadPrice.
				String tag = containers.get(container);
				if (tag != null && tag.equals(url)) {
					// obj is null when the download threw or the response was empty, and that case
					// shows "NA" for both values.
					if(msg.obj != null){
					setPriceText(container, getPriceWithDiscount((JSONObject)msg.obj));
					} else
						setPriceText(container, new String[]{"NA", "NA"});
				}
			}
		};
		
		pool.submit(new Runnable() {
			public void run() {
				// The work runs on a pool thread, and the Message carries the parsed object, or
				// null, back to the handler's thread.
				JSONObject priceObject = downloadPrice(url, width, height);
				Message message = Message.obtain();
				message.obj = priceObject;
				
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * This must run on a thread with a Looper, since queueJob builds its Handler on the calling
	 * thread. Each container must hold the price, discount and progress views looked up by id.
	 */
	public void loadPrice(final String url, RelativeLayout container,
			 int width, int height) {
		// The binding is recorded before any fetch, so a late reply for the container's previous
		// URL fails the handler's check.
		containers.put(container, url);
		JSONObject obj = getPriceFromCache(url);
		LinearLayout parentPriceDiscount = (LinearLayout) container.findViewById(R.id.hotel_list_item_price_discount);
		// The discount block is hidden first, so a reused row does not keep a previous row's
		// discount while its new price loads.
		parentPriceDiscount.setVisibility(View.GONE);
		
		// A cache hit is drawn at once on the caller's thread and never reaches the pool.
		if (obj != null) {
			setPriceText(container, getPriceWithDiscount(obj));   
		} else if (addToQueue) {
			queueJob(url, container, width, height);
		}
	}

	/**
	 * Jobs already submitted still run and deliver their results.
	 */
	public void flushQueue() {
		addToQueue = false;
	}

	/**
	 * Blocks the calling thread on the network. It returns -1 when the download fails or the price
	 * is not numeric; for example, an "Error" response gives "NA", which fails parseDouble. A
	 * successful download is also cached.
	 */
	public double downloadPriceNoThread(String string) {
		JSONObject response = downloadPrice(string, 0, 0);
		double data = -1;
		if(response != null){
			String price = getPriceString(response);
			try {
				 data= Double.parseDouble(price);
			}catch(Exception e){
				data = -1;
			}
		}
		return data;
	}

	/**
	 * Cache-only lookup with no network call. -2 means the URL is not cached, and -1 means it is
	 * cached but the price string is not a number, such as "NA".
	 */
	public double getPriceAsNumber(String HCode)
	{
		double num = -2;
		JSONObject obj = getPriceFromCache(HCode);
		String price = "";
		if(obj != null){
			price = getPriceString(obj);
			try {
				 num = Double.parseDouble(price);
			}catch(Exception e){
				num = -1;
			}
		}
		return num;
	}
	
	/**
	 * The URL is turned into a request by SearchDetailManager.getPriceRequest. Only non-empty
	 * responses are parsed and cached, so an empty or failed fetch returns null and is fetched
	 * again on the next loadPrice.
	 */
	private JSONObject downloadPrice(String url, int width, int height) {
		JSONObject obj = null;
		try {
			String jsonresponse = remoteLoader.getRemoteString(SearchDetailManager.INSTANCE.getPriceRequest(url));
			if(jsonresponse != null && jsonresponse.length() != 0)
			{
				obj = new JSONObject(jsonresponse);
				cache.put(url, obj);
			}
			return obj;
		} catch (Exception e) {
			e.printStackTrace();

		}

		return null;

	}
	/**
	 * Returns the first board basis price. It returns "NA" for a null object, an object with an
	 * "Error" key, or any missing step in the items/rooms/boardBasis path.
	 */
	private String getPriceString(JSONObject obj)
	{
		String price="";
		String res = "NA";
		if(obj != null){
			if(! (obj.has("Error"))){
			try {
				price = obj.getJSONArray("items")
						.getJSONObject(0).getJSONArray("rooms")
						.getJSONObject(0).getJSONArray("boardBasis").getJSONObject(0).getString("price");
				res = price;

			} catch (Exception e) {
				e.printStackTrace();
				res = "NA";
			}
		}
		}
		return res;
	}
	
	/**
	 * Always returns two strings, {price, discount}, with "NA" for a missing value. For example, a
	 * board basis of {"price":"80"} with no "discount" key gives {"80","NA"}, and any parse
	 * failure gives {"NA","NA"}.
	 */
	private String[] getPriceWithDiscount(JSONObject obj)
	{
		String price="", discounted="";
		String res[];
		if(obj != null)
		{
			if(! (obj.has("Error"))){
				res = new String[2];
			try {
				price = obj.getJSONArray("items")
						.getJSONObject(0).getJSONArray("rooms")
						.getJSONObject(0).getJSONArray("boardBasis").getJSONObject(0).getString("price");
				res[0] = price;
				
				if(obj.getJSONArray("items")
						.getJSONObject(0).getJSONArray("rooms")
						.getJSONObject(0).getJSONArray("boardBasis").getJSONObject(0).has("discount"))	
				{
				discounted = obj.getJSONArray("items")
						.getJSONObject(0).getJSONArray("rooms")
						.getJSONObject(0).getJSONArray("boardBasis").getJSONObject(0).getString("discount");
				res[1] = discounted;
				}else{
					res[1] = "NA";
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = new String[2];
				res[0] = "NA";
				res[1] = "NA";
			}
		
		 } else {
		res = new String[2];
				res[0] = "NA";
				res[1] = "NA";
			
		}
		
		}else {
			res = new String[2];
			res[0] = "NA";
			res[1] = "NA";
		}
		return res;
	}
	

	

	/**
	 * Builds a price query URL for one room with one adult aged 25 and no children or infants, for
	 * one night from getFromDate. The JSON is URL-encoded after the base and price paths.
	 */
	private String generateRequestUrl(String itemCode)
			throws Exception {
		JSONObject itemRequestObject = new JSONObject();
		itemRequestObject.put("code", itemCode);
		itemRequestObject.put("from_date", getFromDate());
		itemRequestObject.put("nights", 1);

		JSONArray roomsArray = new JSONArray();

		JSONObject room1Request = new JSONObject();
		room1Request.put("id", "1");

		JSONObject adultObjectRoom1 = new JSONObject();
		JSONObject childObjectRoom1 = new JSONObject();
		JSONObject InfantObjectRoom1 = new JSONObject();

		adultObjectRoom1.put("count", "1");
		adultObjectRoom1.put("age", "25");

		childObjectRoom1.put("count", "0");
		childObjectRoom1.put("age", "0");

		InfantObjectRoom1.put("count", "0");
		InfantObjectRoom1.put("age", "0");

		room1Request.put("adult", adultObjectRoom1);
		room1Request.put("child", childObjectRoom1);
		room1Request.put("infant", InfantObjectRoom1);

		roomsArray.put(room1Request);

		itemRequestObject.put("rooms", roomsArray);
		
		String url = Constants.BASE_URL + Constants.LOAD_PRICE_URL
				+ URLEncoder.encode(itemRequestObject.toString());
		return url;
	}

	/**
	 * Today plus one calendar month, formatted as day, month and year with the spaces removed, so
	 * it comes out as eight digits.
	 */
	private String getFromDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 1);
		SimpleDateFormat dateformatter = new SimpleDateFormat("dd MM yyyy");

		return dateformatter.format(cal.getTime()).replace(" ", "");
	}
	
	
	
	/**
	 * Cuts the price at its first '.', so "120.50" shows "120". Since p>0 is required, a leading
	 * dot such as ".5" is shown unchanged.
	 */
	private void setPriceText(RelativeLayout container, String price) {
		TextView priceTv = (TextView) container.findViewById(R.id.hotel_list_item_price);
		TextView dollarTv = (TextView) container.findViewById(R.id.hotel_list_item_currency);
		ProgressBar pb = (ProgressBar) container.findViewById(R.id.hotel_list_item_price_progress);
		pb.setVisibility(View.GONE);
		priceTv.setVisibility(View.VISIBLE);
		dollarTv.setText("");
		
		if(price.equals("NA"))
		{
			priceTv.setText(price);
		} else {
			
			int p = price.indexOf('.');
			String prodottoFinito = "";
			if(p>0) {
				prodottoFinito = price.substring(0, p);
				dollarTv.setVisibility(View.VISIBLE);
				dollarTv.setText("$");
				priceTv.setText(prodottoFinito);
			} else {
				dollarTv.setVisibility(View.VISIBLE);
				dollarTv.setText("$");
				priceTv.setText(price);
			}
		}
	}
	
	/**
	 * Decides the layout from the {price, discount} pair built by getPriceWithDiscount.
	 */
	private void setPriceText(RelativeLayout container, String[] price) {
		
		
		ProgressBar pb = (ProgressBar) container.findViewById(R.id.hotel_list_item_price_progress);
		pb.setVisibility(View.GONE);
		
		if(price[0].equals("NA"))
		{
			setPriceOnlyView(container, price[0] );
		} else {
			
			// Any price[0] other than "NA" must parse as a double; otherwise NumberFormatException
			// escapes from here.
			double mainPrice =  Double.parseDouble(price[0]);
			
			
			if(price.length > 1 &&  price[1] != null)
				
			{
			
			if(price[1].equals("NA"))
			{
				setPriceOnlyView(container, price[0] );
			} else {
				
				double discounted;
				try {
					discounted = Double.parseDouble(price[1]);
				} catch (NumberFormatException e) {
					discounted = 0;
				}
				// A zero discount, or one that is not a number such as "", shows the plain
				// price, which also avoids a pointless strike-through.
				if(discounted == 0) 
				{
					setPriceOnlyView(container, price[0] );
				} else {
					
					// The shown price is taken as already discounted, so the old price adds the
					// discount back. For example, price 80 and discount 20 give old price 100 and
					// percentage 20*100/100 = 20, shown as "20%".
					double oldPriceD = discounted + mainPrice;
					// "%.0f" rounds rather than truncates, so 99.6 becomes "100".
					String oldPrice = String.format("%.0f", oldPriceD);
					
					double discountPercentageD = (100 * discounted ) / (oldPriceD);
					String discountPercentage = String.format("%.0f", discountPercentageD) ;
					
					setPriceDiscountView(container, oldPrice, price[0], price[1], discountPercentage);
				}
				
				
			}
			
			}else{
				setPriceOnlyView(container, price[0] );
			}
		}
	}
	
	/**
	 * Shows the single-price block and hides the discount block. For "NA" the currency sign is
	 * made INVISIBLE, so it keeps its space in the layout.
	 */
	private void setPriceOnlyView(RelativeLayout container, String price )
	{
		LinearLayout parentPriceOnly = (LinearLayout)container.findViewById(R.id.hotel_list_item_price_only);
		LinearLayout parentPriceDiscount = (LinearLayout) container.findViewById(R.id.hotel_list_item_price_discount);
		
		parentPriceOnly.setVisibility(View.VISIBLE);
		
		parentPriceDiscount.setVisibility(View.GONE);
		
		
		
		TextView priceTv = (TextView) container.findViewById(R.id.hotel_list_item_price);
		TextView dollarTv = (TextView) container.findViewById(R.id.hotel_list_item_currency);
		
		priceTv.setVisibility(View.VISIBLE);
		
		String prodottoFinito = price;
		if(price.equals("NA"))
		{
			dollarTv.setVisibility(View.INVISIBLE);
			
		} else {
			
			int p = price.indexOf('.');
			if(p>0){
				prodottoFinito = price.substring(0, p);
			}
			else {
				prodottoFinito = price;
			}
			
			dollarTv.setVisibility(View.VISIBLE);
			dollarTv.setText("$");
			
		}
		priceTv.setText(prodottoFinito);
	}
	
	/**
	 * Shows the old price struck through, the new price, and the percentage. Both prices are cut
	 * at their first '.' before display.
	 */
	private void setPriceDiscountView(RelativeLayout container, String oldPrice, String newPrice, String discount, String discountPercentage)
	{
		LinearLayout parentPriceOnly = (LinearLayout)container.findViewById(R.id.hotel_list_item_price_only);
		LinearLayout parentPriceDiscount = (LinearLayout) container.findViewById(R.id.hotel_list_item_price_discount);
		
		TextView dOldPrice = (TextView) container.findViewById(R.id.hotel_list_item_d_price);
		TextView dOldPriceCurrency = (TextView) container.findViewById(R.id.hotel_list_item_d_currency);
		
		TextView dNewPrice = (TextView) container.findViewById(R.id.hotel_list_item_d_price_final);
		TextView dNewPriceCurrency = (TextView) container.findViewById(R.id.hotel_list_item_d_currency2);
		
		TextView dDiscount = (TextView) container.findViewById(R.id.hotel_list_item_d_percentage);
		
		parentPriceOnly.setVisibility(View.GONE);
		
		parentPriceDiscount.setVisibility(View.VISIBLE);
		
		int p = newPrice.indexOf('.');
		String prodottoFinito = "";
		if(p>0){
			prodottoFinito = newPrice.substring(0, p);
		}
		else {
			prodottoFinito = newPrice;
		}
		
		p = oldPrice.indexOf('.');
		String oldPriceFinale = "";
		if(p>0){
			oldPriceFinale = oldPrice.substring(0, p);
		} else {
			oldPriceFinale = oldPrice;
		}
		
		p = discount.indexOf('.');
		String finalDiscount = "";
		if(p>0){
			finalDiscount = discount.substring(0, p);
		} else {
			finalDiscount = discount;
		}
		
		dOldPrice.setText(oldPriceFinale);
		dNewPrice.setText(prodottoFinito);
		
		dOldPriceCurrency.setText("$");
		dNewPriceCurrency.setText("$");
		
		dDiscount.setText(discountPercentage + "%");
		
		// OR-ing the flag keeps the TextView's existing paint flags and adds the strike-through.
		dOldPrice.setPaintFlags(dOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		
		
	}

	/**
	 * Clearing containers as well makes every pending job's handler lookup return null, so results
	 * already in flight are not drawn.
	 */
	public void clearCache() {
		cache.clear();
		containers.clear();
	}


}
