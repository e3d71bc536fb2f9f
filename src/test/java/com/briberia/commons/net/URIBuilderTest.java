package com.briberia.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URISyntaxException;

import org.junit.Test;

public class URIBuilderTest {

	@Test
	public void buildsSegmentsParametersQueryAndFragment() throws Exception {
		URIBuilder builder = new URIBuilder("kx", "frame1", 8080).appendSegment("layouts").appendSegment("main wall")
				.appendSegmentParameter("head", 2).appendSegmentParameter("flag", null).appendQueryParameter("a", "x/y")
				.appendQueryParameter("b", 1).appendFragment("top left");
		// Spaces are %20 in the path and the fragment, where "+" would be a plus sign.
		assertEquals("kx://frame1:8080/layouts/main%20wall;head=2&flag?a=x%2Fy&b=1#top%20left", builder.toString());
		assertEquals("kx://frame1/", new URIBuilder("kx", "frame1").toString());
		assertEquals("kx:/", new URIBuilder("kx").toString());
	}

	@Test
	public void transitionsItDoesNotAllowThrow() throws Exception {
		URIBuilder afterQuery = new URIBuilder("kx", "frame1").appendQueryParameter("a", 1);
		try {
			afterQuery.appendSegment("late");
			fail();
		} catch (URISyntaxException expected) {
		}
		// A refused append leaves the text as it was.
		assertEquals("kx://frame1?a=1", afterQuery.toString());
	}
}
