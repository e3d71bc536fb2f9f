/*
 * Checks that DisplayInfoHelper reads back a head's stored display name and bounds, and that
 * without stored info head 0 maps to the first local screen while another head gets only a default
 * name.
 */
package com.briberia.commons.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class DisplayInfoHelperTest {

	/**
	 * A head number the second test expects to have no stored info.
	 */
	private static final int HEAD = 7;

	@BeforeClass
	public static void developmentSystem() {
		System.setProperty("com.briberia.commons.lang.NativeInfo.developmentSystem", "true");
	}

	@Test
	public void storedInfoIsReadBack() {
		// The file the store call is expected to write in the working directory. It is deleted in
		// finally even when an assertion fails.
		File file = new File("infoHead" + HEAD);
		try {
			DisplayInfoHelper.storeDisplayInfo(HEAD, ":0.3", new Rectangle(10, 20, 300, 400));
			assertEquals(new Rectangle(10, 20, 300, 400), DisplayInfoHelper.getDisplayBounds(HEAD));
			assertEquals(":0.3", DisplayInfoHelper.getDisplayName(HEAD));
		} finally {
			file.delete();
		}
	}

	@Test
	public void withoutAFileTheXScreenWithTheDefaultNameIsUsed() {
		// Needs a display: GraphicsEnvironment throws HeadlessException in a headless JVM.
		GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
		assertEquals(":0.0", DisplayInfoHelper.getDisplayName(0));
		assertEquals(screen, DisplayInfoHelper.getGraphicsDevice(0));
		assertEquals(screen.getDefaultConfiguration().getBounds(), DisplayInfoHelper.getDisplayBounds(0));

		// Without a file the name still follows the pattern ":0.<head>", while bounds and device
		// are null.
		assertEquals(":0." + HEAD, DisplayInfoHelper.getDisplayName(HEAD));
		assertNull(DisplayInfoHelper.getDisplayBounds(HEAD));
		assertNull(DisplayInfoHelper.getGraphicsDevice(HEAD));
	}
}
