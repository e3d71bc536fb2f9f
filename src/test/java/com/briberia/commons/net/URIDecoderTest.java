/*
 * Checks URIDecoder on a kx URI with segment parameters after ';' joined by '&'. Decoding from a
 * String and from a URI must give the same results. Text written by URIBuilder must decode back to
 * the original values, and malformed input must throw URISyntaxException.
 */
package com.briberia.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.URISyntaxException;

import org.junit.Test;

public class URIDecoderTest {

	/**
	 * The segment "layouts" has head=2, "empty" with an empty value and "flag" with no value.
	 * "main+wall" decodes to "main wall", "%2F" decodes to "/", and b has no value; segments count
	 * from 0.
	 */
	private static final String URI_TEXT = "kx://frame1:8080/layouts;head=2&empty=&flag/main+wall?a=x%2Fy&b#top";

	@Test
	public void decodesTheSameFromAStringAndFromAUri() throws Exception {
		for (URIDecoder decoder : new URIDecoder[] { new URIDecoder(URI_TEXT), new URIDecoder(new URI(URI_TEXT)) }) {
			assertEquals("frame1", decoder.getHost());
			assertEquals(2, decoder.getSegmentCount());
			assertEquals("main wall", decoder.getSegmentName(1));
			assertEquals("2", decoder.getSegmentParameter("layouts", "head"));
			assertEquals("", decoder.getSegmentParameter(0, "empty"));
			assertTrue(decoder.hasSegmentParameter("layouts", "flag"));
			// A parameter with no '=' exists but has a null value, while "empty=" gives "".
			assertNull(decoder.getSegmentParameter("layouts", "flag"));
			// An unknown segment name gives null for its parameters, not an empty result.
			assertNull(decoder.getSegmentParameters("absent"));
			assertEquals(1, decoder.getSegmentIndex("main wall"));
			assertTrue(decoder.segmentsHierarchyEquals("layouts", "main wall"));
			// The hierarchy check starts at the first segment, which is "layouts", so "main wall"
			// alone does not match.
			assertFalse(decoder.segmentsHierarchyStartsWith("main wall"));
			assertEquals("x/y", decoder.getQueryParameter("a"));
			assertTrue(decoder.hasQueryParameter("b"));
			assertEquals("top", decoder.getFragment());
		}
	}

	@Test
	public void roundTripsWhatUriBuilderWrites() throws Exception {
		String uri = new URIBuilder("kx", "frame1").appendSegment("a b").appendSegmentParameter("k", "v;w")
				.appendQueryParameter("q", "1&2").toString();
		URIDecoder decoder = new URIDecoder(uri);
		assertEquals("a b", decoder.getSegmentName(0));
		assertEquals("v;w", decoder.getSegmentParameter(0, "k"));
		assertEquals("1&2", decoder.getQueryParameter("q"));
	}

	@Test
	public void malformedInputThrows() {
		// In order: a query value with a second '=', segment parameters split by ';', a text with
		// no scheme, and an unescaped space.
		for (String malformed : new String[] { "kx://frame1/a?x=1=2", "kx://frame1/a;x=1;y=2", "a/b", "kx://frame1/a b" }) {
			try {
				new URIDecoder(malformed);
				fail(malformed);
			} catch (URISyntaxException expected) {
			}
		}
	}
}
