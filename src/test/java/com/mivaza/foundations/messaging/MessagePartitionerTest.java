/*
 * Checks that MessagePartitioner cuts a payload into zero-padded 100-byte chunks and refuses more
 * than nine.
 */
package com.mivaza.foundations.messaging;

import org.junit.Test;

import static org.junit.Assert.*;

public class MessagePartitionerTest {

	private static Byte[] payload(int size) {
		Byte[] payload = new Byte[size];
		for (int i = 0; i < size; i++) {
			// Values run 1 to 100 and are never 0, so padding stands out and each chunk begins
			// with 1.
			payload[i] = (byte) (i % 100 + 1);
		}
		return payload;
	}

	@Test
	public void splitsIntoZeroPaddedChunksOfAHundred() {
		MessagePartitioner partitioner = new MessagePartitioner(payload(250));
		int chunks = 0;
		Byte[] last = null;
		while (partitioner.hasNext()) {
			last = partitioner.getNextPartition();
			assertEquals(100, last.length);
			assertEquals(Byte.valueOf((byte) 1), last[0]);
			chunks++;
		}
		assertEquals(3, chunks);
		// 250 bytes give chunks of 100, 100 and 50, so the last ends its data with 50 at index 49,
		// then zeros.
		assertEquals(Byte.valueOf((byte) 50), last[49]);
		assertEquals(Byte.valueOf((byte) 0), last[50]);
		assertEquals(Byte.valueOf((byte) 0), last[99]);
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesMoreThanNineChunks() {
		new MessagePartitioner(payload(901));
	}
}
