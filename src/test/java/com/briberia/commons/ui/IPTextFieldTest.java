/*
 * Types text into IPTextField through its document and checks which characters the field accepts,
 * how letter keys are translated into digits and dots, and when isDataValid accepts the text. One
 * test uses a Robot on a shown frame to send real key presses and a backspace.
 */
package com.briberia.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.Test;

public class IPTextFieldTest {

	/** Types the text one character at a time, at the end of the field. */
	private static IPTextField type(IPTextField field, String text) throws BadLocationException {
		for (char c : text.toCharArray()) {
			// Each character goes through a separate insert at the end of the document, so the
			// field decides on every character as it would for typing.
			field.getDocument().insertString(field.getDocument().getLength(), String.valueOf(c), null);
		}
		return field;
	}

	@Test
	public void typingBuildsAValidAddressAndRefusesInvalidInput() throws Exception {
		IPTextField field = type(new IPTextField(), "192.168.1.20");
		assertEquals("192.168.1.20", field.getText());
		assertTrue(field.isDataValid());

		// After four complete groups, neither a further dot nor a letter is accepted, so the text
		// stays the same.
		type(field, ".x");
		assertEquals("192.168.1.20", field.getText());
		// 256 would be above 255, so the final 6 is refused and the text stops at "10.25".
		assertEquals("10.25", type(new IPTextField(), "10.256").getText());
	}

	@Test
	public void rcp2KeysAreTranslated() throws Exception {
		// In each group, letter keys stand for digits and a space stands for a dot; for example
		// "#ad" gives 123 and "vy" gives 90.
		assertEquals("123.045.167.90", type(new IPTextField(), "#ad ygj #mp vy").getText());

		// Typed keys: a backspace right after a translated key is swallowed, and the next key
		// gives the last translated digit again.
		final IPTextField field = new IPTextField();
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.add(field);
				frame.setBounds(0, 0, 200, 60);
				frame.setVisible(true);
			}
		});
		try {
			Robot robot = new Robot();
			// The delay gives the frame time to appear before the click.
			robot.delay(500);
			// Clicking 10 pixels in, at half the field's height, gives the field keyboard focus
			// before the keys are sent.
			Point point = new Point(10, field.getHeight() / 2);
			SwingUtilities.convertPointToScreen(point, field);
			robot.mouseMove(point.x, point.y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(200);
			for (int key : new int[] { KeyEvent.VK_A, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_5 }) {
				robot.keyPress(key);
				robot.keyRelease(key);
			}
			robot.delay(200);
			// "A" gives 2, the backspace is swallowed, and 5 repeats the 2, so the text is "22"
			// rather than "5".
			assertEquals("22", field.getText());
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void isDataValidRejectsLoopbackLeadingZeroAndIncompleteAddresses() throws Exception {
		// A loopback address, a first group of 0 and an address with three groups are all
		// rejected, and so is an empty field.
		assertFalse(type(new IPTextField(), "127.0.0.1").isDataValid());
		assertFalse(type(new IPTextField(), "0.1.2.3").isDataValid());
		assertFalse(type(new IPTextField(), "10.1.2").isDataValid());
		assertFalse(new IPTextField().isDataValid());
		// With both constructor flags set to true, an empty field counts as valid.
		assertTrue(new IPTextField(true, true).isDataValid());
		assertFalse(type(new IPTextField(false), "300.1.2.3").isDataValid());
	}
}
