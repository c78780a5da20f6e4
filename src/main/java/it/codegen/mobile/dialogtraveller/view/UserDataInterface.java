/*
 * Receives country and city lists as parallel arrays of values and display texts.
 */
package it.codegen.mobile.dialogtraveller.view;

public interface UserDataInterface {
	void updateCountryList(String[] dataValues, String[] dataTexts);
	void updateCityList(String[] dataValues, String[] dataTexts);
}
