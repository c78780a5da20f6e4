/*
 * Contact with a name and a phone number string that is also split into separate numbers.
 */
package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;

public class ContactItem implements Serializable{
	
	private static final long serialVersionUID = 7966339405977612187L;
	
	private String name, orNumber = "";
	private String[] otherNumbers;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setPhoneNumber(String number) {
		
		// A null number leaves both fields unchanged. "NA" or an empty string clears orNumber but
		// keeps otherNumbers. "111,222" gives {"111","222"} and keeps the whole string in
		// orNumber.
		if(number != null){
			if(!number.equals("NA") && number.length() != 0){
				
				try {
					this.otherNumbers = number.split(",");
					this.orNumber = number;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else
				orNumber = "";
		}
		
	}

	public String[] getOtherNumbers() {		
		// Never returns null; it returns one empty entry if no number was set.
		return (otherNumbers == null)?(new String[]{""}):otherNumbers;
	}
	
	public String getPhoneNumberAsSrting(){
		return orNumber;
	}
}
