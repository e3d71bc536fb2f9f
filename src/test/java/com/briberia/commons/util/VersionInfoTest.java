/*
 * Checks that VersionInfo.getSoftwareVersion reads the bundle and key named by two system
 * properties, giving null for an absent key or unset properties.
 */
package com.briberia.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VersionInfoTest {

	private static final String FILE_KEY = "com.briberia.commons.util.VersionInfoPropertyFile";

	private static final String NAME_KEY = "com.briberia.commons.util.VersionInfoPropertyName";

	@Test
	public void versionComesFromTheNamedBundleAndKey() {
		System.setProperty(FILE_KEY, "version-test");
		System.setProperty(NAME_KEY, "product.version");
		assertEquals("4.2.0", VersionInfo.getSoftwareVersion());

		// Expects each call to re-read the properties.
		System.setProperty(NAME_KEY, "missing.key");
		assertNull(VersionInfo.getSoftwareVersion());
		// Clearing both keeps them from reaching other tests in this JVM.
		System.clearProperty(NAME_KEY);
		System.clearProperty(FILE_KEY);
		assertNull(VersionInfo.getSoftwareVersion());
	}
}
