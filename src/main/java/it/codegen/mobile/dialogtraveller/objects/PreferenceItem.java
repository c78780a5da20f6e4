/*
 * Serializable pair of a numeric preference id and its descriptive text, with plain getters and
 * setters and no checks on either value.
 */
package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;

public class PreferenceItem implements Serializable {
	private static final long serialVersionUID = 1008912569854807842L;
	private int preferenceId;
	private String preferenceAbout;
	public int getPreferenceId() {
		return preferenceId;
	}
	public void setPreferenceId(int preferenceId) {
		this.preferenceId = preferenceId;
	}
	public String getPreferenceAbout() {
		return preferenceAbout;
	}
	public void setPreferenceAbout(String preferenceAbout) {
		this.preferenceAbout = preferenceAbout;
	}
}
