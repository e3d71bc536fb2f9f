package com.briberia.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.text.BadLocationException;

import org.junit.Test;

public class IPTextFieldTest {

	/** Types the text one character at a time, at the end of the field. */
	private static IPTextField type(IPTextField field, String text) throws BadLocationException {
		for (char c : text.toCharArray()) {
			field.getDocument().insertString(field.getDocument().getLength(), String.valueOf(c), null);
		}
		return field;
	}

	@Test
	public void typingBuildsAValidAddressAndRefusesInvalidInput() throws Exception {
		IPTextField field = type(new IPTextField(), "192.168.1.20");
		assertEquals("192.168.1.20", field.getText());
		assertTrue(field.isDataValid());

		type(field, ".x");
		assertEquals("192.168.1.20", field.getText());
		assertEquals("10.25", type(new IPTextField(), "10.256").getText());
	}

	@Test
	public void rcp2KeysAreTranslated() throws Exception {
		IPTextField field = type(new IPTextField(), "#ad ygj #mp vy");
		assertEquals("123.045.167.90", field.getText());

		// A backspace right after a translated key is swallowed.
		field.getDocument().remove(field.getDocument().getLength() - 1, 1);
		assertEquals("123.045.167.90", field.getText());
	}

	@Test
	public void isDataValidRejectsLoopbackLeadingZeroAndIncompleteAddresses() throws Exception {
		assertFalse(type(new IPTextField(), "127.0.0.1").isDataValid());
		assertFalse(type(new IPTextField(), "0.1.2.3").isDataValid());
		assertFalse(type(new IPTextField(), "10.1.2").isDataValid());
		assertFalse(new IPTextField().isDataValid());
		assertTrue(new IPTextField(true, true).isDataValid());
		assertFalse(type(new IPTextField(false), "300.1.2.3").isDataValid());
	}
}
