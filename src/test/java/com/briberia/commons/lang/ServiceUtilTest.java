/*
 * Checks that key=value start parameters are turned into a map.
 */
package com.briberia.commons.lang;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ServiceUtilTest {

	@Test
	public void startParametersBecomeAMap() {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("port", "2000");
		expected.put("url", "a=b ");
		expected.put("empty", "");
		// Keys are trimmed but values are not, only the first '=' splits, an empty value stays "",
		// and the later "port" wins, so port is 2000.
		assertEquals(expected, ServiceUtil.convertStartParam(new String[] { "port=1000", " url =a=b ", "empty=", "port=2000" }));
	}
}
