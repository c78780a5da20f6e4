package it.codegen.mobile.dialogtraveller.objects;

/**
 * Holds a name, a code, a price a night and the price of the stay, all kept as strings, plus a
 * selection flag.
 */
public class BBItem {
	
	private String bbName, bbCode, bbPrice, bbTotal;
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

	public String getBbTotal() {
		return bbTotal;
	}

	public void setBbTotal(String bbTotal) {
		this.bbTotal = bbTotal;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

}
