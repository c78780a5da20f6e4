package it.codegen.mobile.dialogtraveller.dialogobjects;

/**
 * The carrier's international call rates to one country (fixed and mobile lines, per minute and
 * per second), and whether its row is expanded in the list.
 */
public class IDDCountry {

	private String name, standrad;
	private String my10toFixedPM, my10toFixedPS, my10toMobilePM, my10toMobilePS;
	private boolean isExpanded;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStandrad(String standrad) {
		this.standrad = standrad;
	}

	public String getMy10toFixedPM() {
		return my10toFixedPM;
	}

	public void setMy10toFixedPM(String my10toFixedPM) {
		this.my10toFixedPM = my10toFixedPM;
	}

	public String getMy10toFixedPS() {
		return my10toFixedPS;
	}

	public void setMy10toFixedPS(String my10toFixedPS) {
		this.my10toFixedPS = my10toFixedPS;
	}

	public String getMy10toMobilePM() {
		return my10toMobilePM;
	}

	public void setMy10toMobilePM(String my10toMobilePM) {
		this.my10toMobilePM = my10toMobilePM;
	}

	public String getMy10toMobilePS() {
		return my10toMobilePS;
	}

	public void setMy10toMobilePS(String my10toMobilePS) {
		this.my10toMobilePS = my10toMobilePS;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
}
