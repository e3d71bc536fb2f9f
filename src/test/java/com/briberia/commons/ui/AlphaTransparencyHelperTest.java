/*
 * Selects AlphaTransparencyHelperDelegate through a system property and checks that the
 * TransparencyHelper methods then scale the alpha channel, for a Color, for one ARGB pixel and for
 * a byte-based image, while leaving the colour components unchanged.
 */
package com.briberia.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberia.commons.ui.transparency.AlphaTransparencyHelperDelegate;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own (see the surefire settings), since the delegate is chosen once.
 */
public class AlphaTransparencyHelperTest {

	@BeforeClass
	public static void chooseTheAlphaDelegate() {
		// The property has to be set before this JVM makes its first TransparencyHelper call.
		System.setProperty(TransparencyHelper.TRANSPARENCY_HELPER_CLASS_KEY, AlphaTransparencyHelperDelegate.class.getName());
	}

	@Test
	public void alphaIsScaled() {
		Color color = TransparencyHelper.computeTransparency(new Color(200, 100, 50), 50);
		// Level 50 halves the opaque alpha: 255 × 0.5 = 127.5, which comes out as 128 here.
		assertEquals(128, color.getAlpha());
		assertEquals(200, color.getRed());
		// The round trip doesn't return the exact level: 50 goes in and 49 comes out.
		assertEquals(49, TransparencyHelper.decodeTransparency(color));
		// Level 25 keeps three quarters of an alpha of 0xFF: 255 × 0.75 = 191.25, which is 0xBF,
		// and the RGB part 0x112233 stays the same.
		assertEquals(0xBF112233, TransparencyHelper.encodeTransparencyARGBPixel(0xFF112233, 25));
		assertTrue(TransparencyHelper.useAlpha());
	}

	@Test
	public void alphaOfAByteImageIsScaled() {
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
		image.setRGB(0, 0, 0xFF804020);
		// For the same level 50, the byte image ends up with alpha 0x7F (127), while the Color
		// above got 128.
		assertEquals(0x7F804020, TransparencyHelper.encodeTransparency(image, 50).getRGB(0, 0));
	}
}
