package com.briberia.commons.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class NativeLoaderTest {

	private static final String LIBRARY = "LoggerConfigurator";

	private static File folder;

	@BeforeClass
	public static void useATemporaryFolder() throws Exception {
		folder = Files.createTempDirectory("jni").toFile();
		folder.deleteOnExit();
		System.setProperty("java.io.tmpdir", folder.getPath());
	}

	/** The extracted libraries, each in a folder of its own inside java.io.tmpdir. */
	private static List<File> extracted() {
		List<File> libraries = new ArrayList<File>();
		for (File own : folder.listFiles()) {
			File library = new File(own, System.mapLibraryName(LIBRARY));
			own.deleteOnExit();
			library.deleteOnExit();
			if (library.exists()) libraries.add(library);
		}
		return libraries;
	}

	@Test
	public void extractsThePackedLibraryAndLoadsIt() throws Exception {
		NativeLoader.loadLibrary(LIBRARY);
		assertEquals(1, extracted().size());
		// Only this user may enter that folder, so no one else can put a library there.
		assertEquals("rwx------", PosixFilePermissions.toString(
				Files.getPosixFilePermissions(extracted().get(0).getParentFile().toPath())));
	}

	@Test
	public void loadsFromTheLibraryPathWhenNotPackedOrWhenAsked() {
		for (File library : extracted()) {
			library.delete();
		}
		// The debug sub-folder does not exist in the jar layout, so nothing is found there.
		System.setProperty(NativeLoader.DEBUG_LIBRARY_PROPERTY_PREFIX + LIBRARY, "absent");
		NativeLoader.loadLibrary(LIBRARY);
		System.clearProperty(NativeLoader.DEBUG_LIBRARY_PROPERTY_PREFIX + LIBRARY);

		System.setProperty(NativeLoader.SKIP_JAR_EXTRACTION_PROPERTY, "true");
		NativeLoader.loadLibrary(LIBRARY);
		System.clearProperty(NativeLoader.SKIP_JAR_EXTRACTION_PROPERTY);
		assertTrue(extracted().isEmpty());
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
