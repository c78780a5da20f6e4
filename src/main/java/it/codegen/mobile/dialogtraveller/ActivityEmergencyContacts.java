/*
 * Shows emergency contacts grouped on screen, reading a serialized ContactsCache from app-private
 * storage and downloading a fresh JSON copy on a background thread when the stored one is missing,
 * empty or expired. onCreate chooses between the splash view and the list. downloadContacts fills
 * the shared cache field through extractData, then posts to successHandler, which builds the views
 * with createUI and writes the cache back. Status and structure failures post to errorHandler
 * instead, which sets a flag that blocks the success path and shows a message on the splash.
 * Tapping a contact opens a call or a detail screen for the contact stored in the view's tag.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.objects.ContactGroup;
import it.codegen.mobile.dialogtraveller.objects.ContactsCache;
import it.codegen.mobile.dialogtraveller.objects.DialogContact;
import it.codegen.mobile.dialogtraveller.objects.NormalContact;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.GetJason;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEmergencyContacts extends MATABaseActivity {
	
	/**
	 * Root of the layout, passed to FontUtils both after inflation and again after createUI adds
	 * its views.
	 */
	private RelativeLayout container;
	private LinearLayout splashContainer;
	private ScrollView dataList;
	
	/**
	 * Receives one inflated group view per ContactGroup, in the order the groups sit in the cache.
	 */
	private LinearLayout contactGroupContainer;
	
	/**
	 * Starts as an empty instance and is replaced only when loadContactsFromMemory reads a stored
	 * object, so the null check in onCreate matters only if the stored object itself is null.
	 */
	private ContactsCache cache = new ContactsCache();
	
	private Handler successHandler;
	private Handler errorHandler;
	
	/**
	 * Set by errorHandler and never reset here, so once an error has been handled every later
	 * success message is ignored for the life of this activity.
	 */
	private boolean isErrorOccurred = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_emergency_contacts);
		
		container = (RelativeLayout)findViewById(R.id.ec_container);
		splashContainer = (LinearLayout)findViewById(R.id.ec_splash_container);
		dataList = (ScrollView)findViewById(R.id.ec_list_scroller);
		
		contactGroupContainer = (LinearLayout)findViewById(R.id.ec_groups_container);
		
		FontUtils.setCustomFont(container, getAssets());
		
		// The boolean result is not used; the cache's own state decides below whether to download.
		loadContactsFromMemory();
		
		// For example, with no stored file the cache stays the empty field instance, isEmpty is
		// true, so the splash shows and a download starts.
		boolean download = cache == null || cache.isEmpty() || cache.isExpired();
		if(download){
			
			splashContainer.setVisibility(View.VISIBLE);
			dataList.setVisibility(View.GONE);
			
		} else {
			
			splashContainer.setVisibility(View.GONE);
			dataList.setVisibility(View.VISIBLE);
			createUI();
		}
		
		
		// The handlers are fields read from the download thread, which starts once both exist.
		// Both are built without an explicit Looper, so they run on the thread that called onCreate.
		successHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(!isErrorOccurred) {
					splashContainer.setVisibility(View.GONE);
					dataList.setVisibility(View.VISIBLE);
					
					createUI();
					
					saveCache();
				}
			}
		};
		
		errorHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				
				isErrorOccurred = true;
				
				splashContainer.setVisibility(View.VISIBLE);
				dataList.setVisibility(View.GONE);
				
				((TextView)splashContainer.getChildAt(0)).setText("Sorry! couldn't load contacts");
				splashContainer.getChildAt(1).setVisibility(View.GONE);
			}
		};
		// Started only after both handlers are assigned, because the download thread reads them.
		if(download)
			downloadContacts();
	}
	
	/**
	 * Any failure, such as no file on first run or a stored class that no longer matches, is
	 * caught and leaves cache as it was; returns true only when an object was read and cast.
	 */
	private boolean loadContactsFromMemory(){
		
		boolean isSuccess = false;
		
		try {
			
			FileInputStream fis = openFileInput(Constants.SAVE_CONTACTS_KEY);
	         ObjectInputStream ois = new ObjectInputStream(fis);
	         cache = (ContactsCache)ois.readObject();
	         
	         isSuccess = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	/**
	 * Overwrites the whole stored file with the current cache; synchronized so the save from
	 * successHandler and the one from onPause do not write at the same time. Errors are only
	 * printed.
	 */
	private synchronized void saveCache(){
		try
	      {
	         FileOutputStream fos =
	            openFileOutput(Constants.SAVE_CONTACTS_KEY, MODE_PRIVATE);
	         ObjectOutputStream oos = new ObjectOutputStream(fos);
	         oos.writeObject(cache);
	         oos.close();
	         fos.close();
	     }catch(FileNotFoundException e) {
	         e.printStackTrace();
	     }catch(IOException e) {
	         e.printStackTrace();
	     }
	}
	
	/**
	 * Both handlers run on the main thread's looper, so an error message sent during extractData
	 * is handled before the success message sent afterwards, and the flag it sets makes that
	 * success handler do nothing.
	 */
	private void downloadContacts(){
		new Thread(new Runnable(){
			public void run(){
				
				String utlString = Constants.BASE_URL + Constants.CONTACTS_NORMAL_URL;
				
				GetJason loader = new GetJason();
				try {
					// A network failure or text that is not a JSON object throws here and ends in
					// errorHandler, and extractData then never runs.
					String contactsString =  loader.GetJason(utlString);
					JSONObject contactsJSON=new JSONObject(contactsString);
					extractData(contactsJSON);
					successHandler.sendEmptyMessage(0);
					
				} catch (Exception e) {
					e.printStackTrace();
					errorHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * Builds one group view per cached group, filling it with dialog or normal contact rows by the
	 * group's type. Each row carries its contact as a tag, which clickCall and clickNormalItem
	 * read back. An empty or null group list is reported through errorHandler.
	 */
	private void createUI(){
		
		List<ContactGroup> groupsList = cache.getContactGroupsList();
		
		if(groupsList != null && groupsList.size() != 0){
			
			for(ContactGroup groupItem : groupsList){
				// Setting View for group data.
							
				View groupLayout = getLayoutInflater().inflate(R.layout.contact_group_include, null);
				
				TextView gropName = (TextView)groupLayout.findViewById(R.id.ec_gr_title);
				LinearLayout groupParent = (LinearLayout)groupLayout.findViewById(R.id.ec_gr_container);
				
				gropName.setText(groupItem.getName());
				
				// The dialog group's rows are still built and added, even though the group view is
				// hidden.
				if(groupItem.getType() == Constants.CONTACT_TYPE_DIALOG){
					
					// The dialog contacts group is hidden.
					groupLayout.setVisibility(View.GONE);
					
					for(int i=0;i<groupItem.getContactsList().size();i++){
						
						DialogContact dialogContact = (DialogContact)groupItem.getContactsList().get(i);
					
						View dialogContactView = getLayoutInflater().inflate(R.layout.contact_item_dialog, null);
						
						TextView title = (TextView)dialogContactView.findViewById(R.id.ec_dl_name);
						TextView number = (TextView)dialogContactView.findViewById(R.id.ec_dl_number);
						LinearLayout divider = (LinearLayout)dialogContactView.findViewById(R.id.ec_dl_divider);
						
						title.setText(dialogContact.getName());
						number.setText(dialogContact.getPhoneNumberAsSrting());
						
						dialogContactView.setTag(dialogContact);
						
						// Contacts whose priority is not 1 get a smaller, coloured title, marked
						// with a "condensed" tag.
						if(dialogContact.getPriority() != 1){
							title.setTag("condensed");
							title.setTextSize(16);
							title.setTextColor(Color.parseColor("#8A0886"));
						}
						
						// Hides the divider under the last row only; with three contacts the
						// dividers stay at i = 0 and 1 and are hidden at i = 2.
						if(i == groupItem.getContactsList().size() - 1){ 
							divider.setVisibility(View.GONE);
						} 
						
						groupParent.addView(dialogContactView);
					}
				} else {
					
					for(int i=0;i<groupItem.getContactsList().size();i++){
						
						NormalContact normalContact = (NormalContact)groupItem.getContactsList().get(i);
					
						View normalContactView = getLayoutInflater().inflate(R.layout.contact_item_normal, null);
						
						TextView title = (TextView)normalContactView.findViewById(R.id.ec_nr_title);
						TextView phone = (TextView)normalContactView.findViewById(R.id.ec_nr_phone);
						TextView address = (TextView)normalContactView.findViewById(R.id.ec_nr_address);
						TextView email = (TextView)normalContactView.findViewById(R.id.ec_nr_email);
						
						LinearLayout divider = (LinearLayout)normalContactView.findViewById(R.id.ec_nr_divider);
						
						title.setText(normalContact.getName());
						phone.setText(normalContact.getPhoneNumberAsSrting());
						address.setText(normalContact.getAddress());
						email.setText(normalContact.getEmail());
						
						if(i == groupItem.getContactsList().size() - 1){ 
							divider.setVisibility(View.GONE);
						} 
						
						normalContactView.setTag(normalContact);
						
						groupParent.addView(normalContactView);
					}
				}
				
				contactGroupContainer.addView(groupLayout);
			}
		
		} else {
			
			errorHandler.sendEmptyMessage(0);
		}
		
		// Applied again because the rows were inflated after the first call in onCreate.
		FontUtils.setCustomFont(container, getAssets());
	}
	
	/**
	 * Clears the cache first, then fills it only when the top-level status and both the "dialog"
	 * and "normal" sections report success. The dialog group goes in first, followed by one group
	 * per entry of the normal "contacts" array, and createUI shows them in that order. Runs on the
	 * download thread.
	 */
	private void extractData(JSONObject contactsJSON) {
		
		ContactGroup group = null;
		
		cache.clearCache();
		
		if(contactsJSON.has(Constants.STATUS)){
			
			try {
				
				String status = contactsJSON.getString(Constants.STATUS);
				
				if(status.equals(Constants.STATUS_SUCCESS)) {
					
					if(contactsJSON.has("dialog") && contactsJSON.has("normal")){
						
						JSONObject dialogContacts = contactsJSON.getJSONObject("dialog");
						JSONObject normalContacts = contactsJSON.getJSONObject("normal");
						
						if(dialogContacts.has(Constants.STATUS) && normalContacts.has(Constants.STATUS)){
							
							if(dialogContacts.getString(Constants.STATUS).equals(Constants.STATUS_SUCCESS) // dialog contacts extracting
									&& normalContacts.getString(Constants.STATUS).equals(Constants.STATUS_SUCCESS)){
								
								try{
									
									JSONArray dialogContactsArray = dialogContacts.getJSONArray("contacts");
									
									group = new ContactGroup("Dialog Contacts", Constants.CONTACT_TYPE_DIALOG);
									
									for (int i = 0; i < dialogContactsArray.length(); i++) {
										
										try {
											
											JSONObject oContact = dialogContactsArray.getJSONObject(i);
											
											DialogContact oDialogContact = new DialogContact();
											
											oDialogContact.setName(oContact.getString("name"));
											oDialogContact.setPriority(oContact.getString("priority"));
											
											JSONArray numbersArray = oContact.getJSONArray("numbers");
											
											// Gives a contact with an empty numbers array an empty
											// phone string rather than a leading comma.
											if(numbersArray == null || numbersArray.length() == 0){
												
												oDialogContact.setPhoneNumber("");
												
											} else {
										
												// Joins numbers with commas; for ["111","222"] the
												// loop builds ",111,222" and substring(1) drops the
												// leading comma to give "111,222".
												String numbersString = "";
												
												for (int k = 0; k < numbersArray.length(); k++) {
												
													numbersString = numbersString +"," +numbersArray.getString(k);
												}
												
												numbersString = numbersString.substring(1);
												
												oDialogContact.setPhoneNumber(numbersString);
											}
											
											group.addContact(oDialogContact);
											
										}catch(Exception e){
											e.printStackTrace();
										}
									}// for
									
									// Added even when every contact failed, so an empty dialog
									// group can still appear.
									cache.addGroup(group);
									
								} catch(Exception e){
									
									errorHandler.sendEmptyMessage(0);
									
									e.printStackTrace();
								}
							} else {
								
								errorHandler.sendEmptyMessage(0);
								// Returning here leaves the cache empty, since nothing has been
								// added yet.
								return;
							}
						} else {
							
							errorHandler.sendEmptyMessage(0);
							return;
						}
						
						// Normal contacts extracting
						try{
							
							JSONArray normalContactsArray = normalContacts.getJSONArray("contacts");
							
							for (int i = 0; i < normalContactsArray.length(); i++) {

								try {

									JSONObject contactGroup = normalContactsArray.getJSONObject(i);
									
									// Each element of the normal array becomes its own group,
									// named by its "@name" field.
									group = new ContactGroup(contactGroup.getString("@name"), Constants.CONTACT_TYPE_NORMAL);
									
									JSONArray contactItems = contactGroup.getJSONArray("contact");

									for (int j = 0; j < contactItems.length(); j++) {

										NormalContact oNormalContact = new NormalContact();
										
										JSONObject normalConJsonObject = contactItems.getJSONObject(j);
										
										try{
											
											String contactName = normalConJsonObject.getString("name");
											
											if(contactName != null && contactName.equals("-1")){
												
												// A "-1" name ends this group's contacts.
												break;
											} else {
											
												oNormalContact.setName(normalConJsonObject.getString("name"));
												oNormalContact.setAddress(normalConJsonObject.getString("address"));
												oNormalContact.setEmail(normalConJsonObject.getString("email"));
												oNormalContact.setLocation(normalConJsonObject.getString("location"));
												oNormalContact.setPhoneNumber(normalConJsonObject.getString("number"));
												
												group.addContact(oNormalContact);
											}
											
										}catch(Exception e){
											
											e.printStackTrace();
										}
									}
									
									// Also reached after the "-1" break, so a group keeps the
									// contacts read before that entry.
									cache.addGroup(group);
								
								} catch (Exception e) {

									// A group whose name or "contact" array is missing is dropped,
									// and the remaining groups are still read.
									e.printStackTrace();
								}
							}
						} catch(Exception e){
							
							// Reached when the normal section has no "contacts" array; the dialog
							// group already added stays in the cache.
							errorHandler.sendEmptyMessage(0);
							
							e.printStackTrace();
						}						
					} else {
						errorHandler.sendEmptyMessage(0);
					}
					
				} else {
					errorHandler.sendEmptyMessage(0);
				}
				
			} catch (JSONException e) {
				
				e.printStackTrace();
				errorHandler.sendEmptyMessage(0);
			} 
			
		} else {
			errorHandler.sendEmptyMessage(0);
		}
	}
	
	private View.OnClickListener callClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickCall(v);
		}
	};
	
	
	/**
	 * Expects a DialogContact tag. One number dials it directly; more than one opens CallLauncher
	 * with the contact as an extra. A null or wrong tag, or a failed call start, is caught and
	 * shown as a toast.
	 */
	public void clickCall(View v){
		
		try {
			
			DialogContact contact = (DialogContact) v.getTag();
			
			if(contact.getOtherNumbers().length == 1){
			
				Intent callIntent = new Intent(Intent.ACTION_CALL);
	            callIntent.setData(Uri.parse("tel:" + contact.getPhoneNumberAsSrting()));
	            startActivity(callIntent);
			}
			else{
				
				Intent intent = new Intent(this, CallLauncher.class);
				intent.putExtra("contact", contact);
				startActivity(intent);
			}
			
		} catch(Exception e){
			e.printStackTrace();
			
			ToastFactory.createToast(getApplicationContext(), "Sorry!, could not dial the number!");
		}
	}
	
	/**
	 * Unlike clickCall there is no catch, so the tag must be the NormalContact set in createUI.
	 */
	public void clickNormalItem(View v){
		
		NormalContact contact = (NormalContact) v.getTag();
		
		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.putExtra("contact", contact);
		startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		
		// Saves on every pause, before the superclass runs, so downloaded data is kept even if the
		// activity is not resumed.
		saveCache();
		
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics tracker sees this screen's visible
		// span.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
