package com.briberia.commons.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class NativeLoaderTest {

	private static final String LIBRARY = "LoggerConfigurator";

	private static File extracted;

	@BeforeClass
	public static void useATemporaryFolder() throws Exception {
		File folder = Files.createTempDirectory("jni").toFile();
		folder.deleteOnExit();
		System.setProperty("java.io.tmpdir", folder.getPath());
		extracted = new File(folder, System.mapLibraryName(LIBRARY));
		extracted.deleteOnExit();
	}

	@Test
	public void extractsThePackedLibraryAndLoadsIt() {
		NativeLoader.loadLibrary(LIBRARY);
		assertTrue(extracted.exists());
	}

	@Test
	public void loadsFromTheLibraryPathWhenNotPackedOrWhenAsked() {
		extracted.delete();
		// The debug sub-folder does not exist in the jar layout, so nothing is found there.
		System.setProperty(NativeLoader.DEBUG_LIBRARY_PROPERTY_PREFIX + LIBRARY, "absent");
		NativeLoader.loadLibrary(LIBRARY);
		System.clearProperty(NativeLoader.DEBUG_LIBRARY_PROPERTY_PREFIX + LIBRARY);

		System.setProperty(NativeLoader.SKIP_JAR_EXTRACTION_PROPERTY, "true");
		NativeLoader.loadLibrary(LIBRARY);
		System.clearProperty(NativeLoader.SKIP_JAR_EXTRACTION_PROPERTY);
		assertFalse(extracted.exists());
	}

	@Test
	public void missingLibraryThrows() {
		try {
			NativeLoader.loadLibrary("NoSuchLibrary");
			fail();
		} catch (UnsatisfiedLinkError expected) {
		}
	}
}
