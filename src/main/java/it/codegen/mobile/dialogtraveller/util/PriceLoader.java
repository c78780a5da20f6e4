/*
 * Fills TextViews with hotel prices using one worker thread. loadPrice answers from the cache or
 * appends a QueueItem and starts the worker if it is not running. The worker takes items in order,
 * builds a one-night query URL for each code, fetches and parses the response, and posts the price
 * text back to the handler's thread. There the text is set on the view and the first item object
 * is cached. The Queue is guarded by its own lock, which also covers replacing the thread field.
 * The text and itemObject fields are scratch space for the worker.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.os.Handler;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceLoader {

	private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();
	/**
	 * Bound to the thread that constructs the loader, so results are applied on that thread.
	 */
	private final Handler handler = new Handler();
	private GetJason remoteLoader = new GetJason();

	private QueueRunner runner;
	private String text = "";
	
	/**
	 * Static, so all instances share it, but each constructor replaces it with an empty map.
	 */
	private static HashMap<String, JSONObject> cache;
	
	JSONObject itemObject = null;
	
	private Thread thread;
	
	public PriceLoader() {
		cache = new HashMap<String, JSONObject>();
		
		runner = new QueueRunner();
		// The thread is created here but only started by the first queued loadPrice.
		thread = new Thread(runner);
	}

	/**
	 * A null, empty or "null" code shows "NA" without any request.
	 */
	public void loadPrice(TextView textView, String code) {
		
		if(code == null || code.length() == 0){
			textView.setText("NA");
		} else if (code.equals("null"))
		{
			textView.setText("NA");
		} else if (cache.containsKey(code.trim()))
		{
			// A cached value can be null, stored when a fetch failed or had no items. That makes
			// the lookup throw, and the view shows "NA".
			JSONObject obj = cache.get(code);
			String text = "NA";
			try {
				text = obj.getJSONArray("rooms").getJSONObject(0).getJSONArray("boardBasis").getJSONObject(0).getString("price");
			}catch(Exception e)
			{
				text = "NA";
				e.printStackTrace();
			}
			
			textView.setText(text);
		}
		else {
			final QueueItem item= new QueueItem();
			item.code = code;
			item.priceText = textView;
			// The worker takes items and ends under the same lock.
			synchronized (Queue) {
			Queue.add(item);
			// NEW means the worker has not started since it was last created; TERMINATED means it
			// has finished and must be recreated.
			if (thread.getState() == Thread.State.NEW)
				thread.start();
			else if (thread.getState() == Thread.State.TERMINATED) {
				thread = new Thread(runner);
				thread.start();
			}
			}
		}
	}

	private class QueueRunner implements Runnable {
		public void run() {
			// Locking the runner keeps two threads from running the loop at once.
			synchronized (this)
			{
			while (true) {
				
				final QueueItem item;
				synchronized (Queue) {
					// An ending worker leaves a new, unstarted thread, so that an item added
					// once it has found the queue empty starts that thread.
					if (Queue.size() == 0) {
						thread = new Thread(runner);
						break;
					}
					item = Queue.remove(0);
				}
				// Reset for each item, so an "Error" response or a failed fetch caches null
				// instead of the previous item's object.
				itemObject = null;
				try {
					String jsonresponse = remoteLoader
							.getRemoteString(generateRequestUrl(item.code));
					JSONObject obj = new JSONObject(jsonresponse);
					if(obj.has("Error")){
						text = "NA";
					}else if(obj.has("items"))
					{
						itemObject = obj.getJSONArray("items")
										.getJSONObject(0);
						text = itemObject.getJSONArray("rooms")
						.getJSONObject(0).getJSONArray("boardBasis").getJSONObject(0).getString("price");
					}
				}catch (Exception e) {
					text = "NA";
					e.printStackTrace();
				}
				// Snapshot the results so later queue items cannot overwrite them before the post runs.
				final String itemText = text;
				final JSONObject itemResult = itemObject;
				handler.post(new Runnable() {
					public void run() {
						
						item.priceText.setText(itemText);
						cache.put(item.code, itemResult);
					}

					
				});
			}
			}
		}
	}

	/**
	 * Pairs a hotel code with the view that should receive its price.
	 */
	private final class QueueItem {
		public String code;
		public TextView priceText;
	}

	/**
	 * Builds a query URL for one room with one adult aged 25, for one night from getFromDate.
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
	 * Today plus one calendar month, formatted as day, month and year with the spaces removed.
	 */
	private String getFromDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 1);
		SimpleDateFormat dateformatter = new SimpleDateFormat("dd MM yyyy");

		return dateformatter.format(cal.getTime()).replace(" ", "");
	}

	private void replaceQueue(String code, TextView tv) {
		for (int i = 0; i < Queue.size(); i++) {
			QueueItem item = Queue.get(i);
			if (item.code.equals(code.trim()))
				;
			{
				Queue.remove(i);
				
			}
		}
	}
	
}
