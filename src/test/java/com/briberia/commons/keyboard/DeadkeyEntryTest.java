/*
 * Checks that a dead-key entry maps the following character to its composed one, keeps the first
 * mapping when a character is added twice, and returns 0 for a character it does not map.
 */
package com.briberia.commons.keyboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeadkeyEntryTest {

	@Test
	public void mapsTheCharactersAfterTheDeadKey() {
		DeadkeyEntry grave = new DeadkeyEntry('`');
		grave.addChar('e', 'è');
		grave.addChar('a', 'à');
		grave.addChar('e', 'x');
		assertEquals('`', grave.getDeadkey());
		assertEquals('è', grave.mapChar('e'));
		assertEquals('à', grave.mapChar('a'));
		assertEquals(0, grave.mapChar('z'));
	}
}
