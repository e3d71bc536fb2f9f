/*
 * Sets the frame model id on the static NativeInfo and checks the family predicates, output card
 * id and shared memory buffer size that each model gives. The state is global, so each block of
 * assertions depends on the setFrameModelId call just above it.
 */
package com.briberia.commons.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeInfoTest {

	@Test
	public void frameModelQueries() {
		NativeInfo.setFrameModelId(NativeInfo.FR7_EXPB_DEVICE_MODEL_ID);
		assertTrue(NativeInfo.isFR7EXP());
		assertTrue(NativeInfo.isKaleido());
		assertTrue(NativeInfo.isKaleido(NativeInfo.FR7_EXPB_DEVICE_MODEL_ID));
		assertFalse(NativeInfo.isSingleNode());
		assertEquals(NativeInfo.FR7_OUTPUT_CARD_ID, NativeInfo.getCurrentOutputCardId());

		NativeInfo.setFrameModelId(NativeInfo.AXO2_64_DEVICE_MODEL_ID);
		assertTrue(NativeInfo.isAXO2());
		assertFalse(NativeInfo.isSingleNode());
		assertEquals(NativeInfo.AXO2_OUTPUT_CARD_ID, NativeInfo.getCurrentOutputCardId());
		// The AXO2 model uses the KMV buffer size default, while the RAINBOW model below uses the
		// KIP default.
		assertEquals(NativeInfo.DEFAULT_KMV_SHARED_MEMORY_BUFFER_SIZE, NativeInfo.getSharedMemoryBufferSize());

		NativeInfo.setFrameModelId(NativeInfo.RAINBOW_4IP_DEVICE_MODEL_ID);
		// Unlike the two models above, this one counts as single node and not as Kaleido.
		assertTrue(NativeInfo.isSingleNode());
		assertFalse(NativeInfo.isKaleido());
		assertEquals(NativeInfo.RAINBOW_OUTPUT_CARD_ID, NativeInfo.getCurrentOutputCardId());
		assertEquals(NativeInfo.DEFAULT_KIP_SHARED_MEMORY_BUFFER_SIZE, NativeInfo.getSharedMemoryBufferSize());

		NativeInfo.setFrameModelId(NativeInfo.STBP_1_SDI_DEVICE_MODEL_ID);
		assertTrue(NativeInfo.isHeadless());
		assertTrue(NativeInfo.isKX());
	}
}
