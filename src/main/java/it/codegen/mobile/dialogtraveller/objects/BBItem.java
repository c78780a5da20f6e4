package it.codegen.mobile.dialogtraveller.objects;

/**
 * Holds a name, a code and a price, all kept as strings, plus a selection flag.
 */
public class BBItem {
	
	private String bbName, bbCode, bbPrice;
	private boolean isSelected;

	public String getBbName() {
		return bbName;
	}

	public void setBbName(String bbName) {
		this.bbName = bbName;
	}

	public String getBbCode() {
		return bbCode;
	}

	public void setBbCode(String bbCode) {
		this.bbCode = bbCode;
	}

	public String getBbPrice() {
		return bbPrice;
	}

	public void setBbPrice(String bbPrice) {
		this.bbPrice = bbPrice;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

}
