/*
 * Stand-in for Google Analytics v2 (com.google.analytics.tracking.android.Tracker), which no
 * registry serves: sends nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendTransaction(Transaction transaction) {
	}
}
