/*
 * Writes to a CircularByteBuffer of capacity 6 until the writes wrap around the end of its array,
 * then checks which bytes sit at which indexes and what each read run covers. It also checks that
 * a write that doesn't fit and a consume beyond the stored bytes both throw BufferException.
 */
package com.briberia.commons.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CircularByteBufferTest {

	@Test
	public void writesAreReadBackAndConsumedAcrossTheWrap() throws Exception {
		CircularByteBuffer buffer = new CircularByteBuffer(6);
		buffer.writeShort((short) 0x1234);
		buffer.writeByte((byte) 7);
		buffer.consume(3);
		// After three bytes are consumed the read index is 3, so the four int bytes fill indexes 3
		// to 6.
		buffer.writeInt(0x0A0B0C0D);
		assertEquals(4, buffer.available());
		// From index 3 the contiguous run stops at the end of the 7-byte array.
		assertEquals(3, buffer.getReadIndex());
		assertEquals(4, buffer.getReadLength());
		buffer.writeFill((byte) 9, 2);
		// The four int bytes plus the two fill bytes make six, the whole capacity, and the fill
		// bytes wrapped to indexes 0 and 1.
		assertEquals(0, buffer.getWriteCapacity());
		byte[] data = buffer.getData();
		assertEquals(0x0A, data[3]);
		assertEquals(0x0D, data[6]);
		assertEquals(9, data[0]);
		buffer.consume(4);
		// Consuming the four int bytes moves the read index past the end of the array to 0, where
		// the two fill bytes form one run.
		assertEquals(2, buffer.getReadLength());
	}

	@Test
	public void aFullBufferAndAnOverlongConsumeThrow() throws Exception {
		CircularByteBuffer buffer = new CircularByteBuffer(4);
		buffer.writeShort((short) 1);
		buffer.writeByte((byte) 2);
		try {
			// Three of the four bytes are in use, so a two-byte write can't fit; available()
			// staying at 3 shows that the failed write stored nothing.
			buffer.writeShort((short) 3);
			fail();
		} catch (CircularByteBuffer.BufferException expected) {
		}
		assertEquals(3, buffer.available());
		try {
			// Only three bytes are stored, so consuming four throws.
			buffer.consume(4);
			fail();
		} catch (CircularByteBuffer.BufferException expected) {
		}
	}
}
