/*
 * Checks that NumericalStringComparator orders runs of digits by their numeric value, ignores case
 * by default, puts null first, and orders equal numbers by their leading zeros.
 */
package com.briberia.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NumericalStringComparatorTest {

	@Test
	public void numbersAreOrderedByValueAndCaseIsIgnored() {
		List<String> names = Arrays.asList("slot10", "Slot9", "slot009b", null, "slot2", "slot");
		Collections.sort(names, new NumericalStringComparator<String>());
		// "slot" comes before "slot2" because it is shorter. "slot009b" comes after "Slot9"
		// because 009 equals 9 in value and the extra "b" then decides. 10 comes after 9 by value,
		// not by text.
		assertEquals(Arrays.asList(null, "slot", "slot2", "Slot9", "slot009b", "slot10"), names);
	}

	@Test
	public void leadingZerosZeroRunsAndCaseSensitivity() {
		NumericalStringComparator<String> comparator = new NumericalStringComparator<String>();
		// 7 and 007 have the same value, and the form with fewer leading zeros comes first.
		assertTrue(comparator.compare("a7", "a007") < 0);
		assertTrue(comparator.compare("a0", "a1") < 0);
		assertEquals(0, comparator.compare("A1", "a1"));
		// With false the case counts, and "A" (65) comes before "a" (97).
		assertTrue(new NumericalStringComparator<String>(false).compare("A1", "a1") < 0);
	}
}
