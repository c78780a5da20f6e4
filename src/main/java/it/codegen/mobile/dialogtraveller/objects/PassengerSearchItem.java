package it.codegen.mobile.dialogtraveller.objects;

/**
 * One passenger of a search room, known by age only.
 */
public class PassengerSearchItem {

	private String age;

	public PassengerSearchItem(String age) {
		this.age = age;
	}

	public String getAge() {
		return age;
	}
}
