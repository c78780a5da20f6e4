/*
 * Named, typed, serializable group of ContactItem objects. addContact appends them in order, and
 * getContactsList returns the live list, so callers' changes affect the group.
 */
package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactGroup implements Serializable{
	
	private static final long serialVersionUID = -2479407060583093199L;
	
	/**
	 * The list is created eagerly, so addContact works straight after construction.
	 */
	private List<ContactItem> contactsList = new ArrayList<ContactItem>();
	private int type;
	private String name;
	
	public ContactGroup(String name, int type){
		this.name = name;
		this.type = type;
	}
	
	public void addContact(ContactItem item){
		contactsList.add(item);
	}
	
	public List<ContactItem> getContactsList(){
		return contactsList;
	}
	
	public int getType(){
		return type;
	}
	
	public String getName(){
		return name;
	}

}
