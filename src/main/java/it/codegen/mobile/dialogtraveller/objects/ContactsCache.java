package it.codegen.mobile.dialogtraveller.objects;

import it.codegen.mobile.dialogtraveller.util.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactsCache implements Serializable{

	private static final long serialVersionUID = -5565642394288153745L;
	
	private List<ContactGroup> contactGroups = new ArrayList<ContactGroup>();
	/*
	 * the long value returned by System.currentTimeMillis() when
	 * the cache updated (put a new item).
	 */
	private long lastUpdatedTimeInMils = 0;

	public List<ContactGroup> getContactGroupsList(){
		return contactGroups;
	}
	
	/**
	 * Each time we add to the cache the update time set to now.
	 * @param group the group to add.
	 */
	public void addGroup(ContactGroup group){
		// Every add restamps the time, so expiry counts from the most recently added group.
		if(contactGroups != null){
			contactGroups.add(group);
			lastUpdatedTimeInMils = System.currentTimeMillis();
		}
	}
	
	public void clearCache(){
		if(contactGroups != null){
			contactGroups.clear();
			// A timestamp of 0 makes a new or cleared cache count as expired, unless the expire
			// time is longer than the current epoch milliseconds.
			lastUpdatedTimeInMils = 0;
		}
	}
	
	public boolean isEmpty(){
		
		return contactGroups == null || contactGroups.size() == 0;
	}
	
	public boolean isExpired(){
		
		long elapsedTime = System.currentTimeMillis() - lastUpdatedTimeInMils;
		
		return elapsedTime > Constants.CONTACT_CACHE_EXPIRE_TIME;
	}
	
}
