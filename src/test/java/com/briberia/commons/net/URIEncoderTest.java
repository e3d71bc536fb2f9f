/*
 * Checks that encodeURI and encodePath turn a space into %20 while leaving the scheme, the slashes
 * and a plus sign as they are, and that decodeURI turns %20 back into a space.
 */
package com.briberia.commons.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class URIEncoderTest {

	@Test
	public void spacesBecomePercentTwentyAndBack() {
		assertEquals("kx://frame1/main%20wall/a+b", URIEncoder.encodeURI("kx://frame1/main wall/a+b"));
		assertEquals("/a%20b", URIEncoder.encodePath("/a b"));
		assertEquals("kx://frame1/main wall", URIEncoder.decodeURI("kx://frame1/main%20wall"));
	}
}
