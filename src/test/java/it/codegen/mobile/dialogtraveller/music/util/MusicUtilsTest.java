/*
 * Checks MusicUtils time text and seek-bar math, which work in whole seconds: 5999 ms shows as
 * 0:05.
 */
package it.codegen.mobile.dialogtraveller.music.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicUtilsTest {

	@Test
	public void timesAndTheSeekBarsPercentCountWholeSeconds() {
		assertEquals("0:05", MusicUtils.millisToTimer(5999));
		assertEquals("3:31", MusicUtils.millisToTimer(211000));

		// 105999 of 211000 ms is 105 of 211 seconds, which is 49.76 percent, cut to 49; a zero
		// total gives 0.
		assertEquals(49, MusicUtils.getProgressPercentage(105999, 211000));
		assertEquals(0, MusicUtils.getProgressPercentage(5000, 0));

		// 211999 ms is 211 seconds, and 50 percent of that is 105.5, cut to 105 seconds, or 105000
		// ms.
		assertEquals(105000, MusicUtils.progressToTimer(50, 211999));
	}
}
