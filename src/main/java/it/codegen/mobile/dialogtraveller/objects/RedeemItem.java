package it.codegen.mobile.dialogtraveller.objects;

import java.io.Serializable;

/**
 * How many times an offer was redeemed and the code it was first redeemed with.
 */
public class RedeemItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;
	private String code;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
