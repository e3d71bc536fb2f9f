/*
 * Checks the default TransparencyHelper delegate: which levels survive an encode and decode round
 * trip, whether images are changed in place, how images with and without an alpha channel carry
 * the level, which levels throw, and that a compatible graphics configuration is found for the
 * screen.
 */
package com.briberia.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The default delegate, KxTransparencyHelper, keeps eight levels in the low bit of each component.
 */
public class TransparencyHelperTest {

	@Test
	public void levelsSurviveTheRoundTripAsTheEightLevelTableSays() {
		// Each pair is a level and the value decoded from it: the levels fall to one of eight
		// steps, so 14 becomes 0, 50 becomes 43 and 99 becomes 86, while 0, 15 and 100 come back
		// unchanged.
		int[][] levelAndDecoded = { { 0, 0 }, { 14, 0 }, { 15, 15 }, { 50, 43 }, { 99, 86 }, { 100, 100 } };
		for (int[] pair : levelAndDecoded) {
			Color color = TransparencyHelper.computeTransparency(new Color(200, 100, 50, 128), pair[0]);
			// The input alpha of 128 is dropped and the result is opaque, because the level is
			// kept in the colour bits and not in the alpha.
			assertEquals(255, color.getAlpha());
			assertEquals(pair[1], TransparencyHelper.decodeTransparency(color));
		}
		assertFalse(TransparencyHelper.useAlpha());
	}

	@Test
	public void imagesAreEncodedInPlace() {
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFF123456);
		// The same image object is returned, so its pixels are changed in place.
		assertSame(image, TransparencyHelper.encodeTransparency(image, 100));
		assertEquals(100, TransparencyHelper.decodeTransparency(new Color(image.getRGB(0, 0), true)));
		// A fully transparent pixel carries nothing and is left alone.
		assertEquals(0, image.getRGB(1, 0));
	}

	@Test
	public void byteAndOpaqueImagesKeepTheLevelInTheirOwnChannels() {
		// The loop covers a byte image with alpha, a byte image without alpha and an int image
		// without alpha.
		for (int type : new int[] { BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_INT_RGB }) {
			BufferedImage image = new BufferedImage(1, 1, type);
			image.setRGB(0, 0, 0xFF004020);
			BufferedImage encoded = TransparencyHelper.encodeTransparencyFromAlpha(image, 50);
			// The mask 0xFFFEFEFE clears the low bit of each colour component, so the rest of the
			// pixel must still be the original 0xFF004020.
			assertEquals(0xFF004020, encoded.getRGB(0, 0) & 0xFFFEFEFE);
			assertEquals(43, TransparencyHelper.decodeTransparency(new Color(encoded.getRGB(0, 0), true)));
			// The pixel is reset because the first encode may have written into this same image.
			image.setRGB(0, 0, 0xFF004020);
			encoded = TransparencyHelper.encodeTransparency(image, 15);
			assertEquals(15, TransparencyHelper.decodeTransparency(new Color(encoded.getRGB(0, 0), true)));
		}
	}

	@Test
	public void levelsOutsideZeroToHundredThrow() {
		try {
			TransparencyHelper.computeTransparency(Color.RED, 101);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// The level check also applies to this longer form, where -1 is the level.
			TransparencyHelper.encodeTransparency(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), Color.WHITE, 0, Color.BLACK, -1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void compatibleConfigurationComesFromTheScreen() {
		// getDefaultScreenDevice throws HeadlessException in a headless JVM, so this test needs a
		// display.
		assertNotNull(TransparencyHelper.getCompatibleGraphicsConfiguration(
				GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()));
	}
}
