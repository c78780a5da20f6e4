/*
 * Keeps a record of each offer redeemed: a count plus the code issued the first time. The records
 * live in a static map that is read lazily from a private app file and written back whole after
 * every change. getList is the single entry point, so the file is read once unless loading fails,
 * and a failed load leaves an empty map. Offers are keyed by partner ID and name joined with an
 * underscore.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;

import it.codegen.mobile.dialogtraveller.dialogobjects.DialogOffer;
import it.codegen.mobile.dialogtraveller.objects.RedeemItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class RedeemManager {
	private static final String REDEEM_FILENAME = "redeem";
	/**
	 * Shared cache; null until the first getList call, and still null after a failed load.
	 */
	public static Map<String, RedeemItem> list = null;

	public static Map<String, RedeemItem> getList(Context cxt){
		if(list == null) loadList(cxt);
		if(list == null) list = new HashMap<String, RedeemItem>();
		return list;
	}
	
	/**
	 * The first redemption of an offer stores count 1 and generatedCode. Later ones only raise the
	 * count, so the code first issued is kept and later generatedCode values are dropped. A null
	 * offer yields a null key and changes nothing.
	 */
	public static void addOffer(Context cxt, DialogOffer offer, String generatedCode){
		Map<String, RedeemItem> list = getList(cxt);
		String key = getKey(offer);
		if(key != null){
			if(list.containsKey(key)){
				RedeemItem old = list.get(key);
				old.setCount(old.getCount()+1);
				list.put(key, old);
			}else{
				RedeemItem newItem = new RedeemItem();
				newItem.setCount(1);
				newItem.setCode(generatedCode);
				list.put(key, newItem);
			}			
			saveList(cxt);
		}
	}
	
	/**
	 * Returns the stored count, or 0 when the offer is null or has never been redeemed.
	 */
	public static int getOfferChances(Context cxt, DialogOffer offer){
		int result = 0;
		Map<String, RedeemItem> list = getList(cxt);
		String key = getKey(offer);
		if(key != null){
			if(list.containsKey(key)){
				RedeemItem item = list.get(key);
				if(item != null) result = item.getCount(); 
			}
		}
		
		return result;
	}
	
	public static String getOfferGeneratedCode(Context cxt, DialogOffer offer){
		String result = "";
		Map<String, RedeemItem> list = getList(cxt);
		String key = getKey(offer);
		if(key != null){
			if(list.containsKey(key)){
				RedeemItem item = list.get(key);
				if(item != null) result = item.getCode(); 
			}
		}
		return result;
	}

	/**
	 * Any failure, including the file not existing yet, is printed and leaves list as it was, so
	 * getList falls back to an empty map.
	 */
	private static boolean loadList(Context cxt){
		boolean result = false;
		try {
			FileInputStream fis = cxt.openFileInput(REDEEM_FILENAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			list = (Map<String, RedeemItem>) ois.readObject();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static boolean saveList(Context cxt){
		boolean result = false;
		try {
			if(list != null) {
				FileOutputStream fos = cxt.openFileOutput(REDEEM_FILENAME, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(list);
				oos.close();
				fos.close();
				result = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * For example, partner ID "P1" and name "Spa" give the key "P1_Spa".
	 */
	private static String getKey(DialogOffer offer){
		String result = offer != null ? offer.getPartnerID() + "_" + offer.getName() : null;
		return result;
	}
	
	public static String generateRedeemCode(Context cxt){
		String result = "000000";
		try{
			// Math.random() lies in [0, 1), so this yields 100000 to 999999, which is always six
			// digits.
			long rand = (long) Math.floor((Math.random() * 900000) + 100000);
			result = String.valueOf(rand);
		}catch (Exception e){}
		return result; 
	}
}
