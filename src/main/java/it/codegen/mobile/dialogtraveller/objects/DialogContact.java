/*
 * ContactItem that adds an integer priority parsed from a string.
 */
package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;

public class DialogContact extends ContactItem implements Serializable{

	private static final long serialVersionUID = -5452576009071823476L;
	
	private int priority;
	
	public int getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		try {
			// " 2 " becomes 2, while null or a non-numeric value becomes 0.
			this.priority = Integer.parseInt(priority.trim());
		}catch(Exception e){
			this.priority = 0;
		}
	}

}
