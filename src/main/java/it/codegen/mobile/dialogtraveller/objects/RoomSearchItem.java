/*
 * Collects the passengers of one room for a search, grouped as adults, children and infants, each
 * storing an age string. Counts are reported both as strings and as ints, and the ages of each
 * group as one comma-joined string; the id is only stored.
 */
package it.codegen.mobile.dialogtraveller.objects;

import java.util.ArrayList;
import java.util.List;

public class RoomSearchItem {

	private List<PassengerSearchItem> adults;
	private List<PassengerSearchItem> childs;
	private List<PassengerSearchItem> infants;
	private String id;

	public RoomSearchItem(String id) {
		adults = new ArrayList<PassengerSearchItem>();
		childs = new ArrayList<PassengerSearchItem>();
		infants = new ArrayList<PassengerSearchItem>();
		this.id = id;
	}
	public void addAdult(String age){
		adults.add(new PassengerSearchItem(age));
	}
	
	public void addChild(String age){
		childs.add(new PassengerSearchItem(age));
	}
	
	public void addInfant(String age){
		infants.add(new PassengerSearchItem(age));
	}
	
	
	
	/**
	 * Count as text, for example "2" for two adults.
	 */
	public String getAdultCount() {
		return ""+adults.size();
	}

	public String getChildCount() {
		return ""+childs.size();
	}

	public String getInfantCount() {
		return ""+infants.size();
	}

	/**
	 * Joins ages with commas and strips the leading one, so ages 30 and 28 give "30,28"; no adults
	 * give "".
	 */
	public String getAdultAges() {
		String ageString = "";
		for(PassengerSearchItem  item:adults){
			ageString+=","+item.getAge();
		}
		if(ageString.length()>0)
			ageString = ageString.substring(1);
		return  ageString;
	}

	public String getChildAges() {
		String ageString = "";
		for(PassengerSearchItem  item:childs){
			ageString+=","+item.getAge();
		}
		if(ageString.length()>0)
			ageString = ageString.substring(1);
		return ageString;
	}

	public String getInfantAges() {
		String ageString = "";
		for(PassengerSearchItem  item:infants){
			ageString+=","+item.getAge();
		}
		if(ageString.length()>0)
			ageString = ageString.substring(1);
		return ageString;
	}
	
	public void clearAdults(){
		adults.clear();
	}
	
	public void clearChilds(){
		childs.clear();
	}
	
	public void clearInfants(){
		infants.clear();
	}
	
	public void clearAll(){
		clearAdults();
		clearChilds();
		clearInfants();
	}

	/**
	 * Numeric counterparts of the string counts above.
	 */
	public int getAdultSize() {
		return adults.size();
	}

	public int getChildSize() {
		return childs.size();
	}

	public int getInfantSize() {
		return infants.size();
	}
}
