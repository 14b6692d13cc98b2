/*
 * Splits a boxed byte payload into fixed 100-byte chunks, zero-padding the last one, and keeps
 * them as the elements of this list. A cursor then hands them out in order. For example, 250 bytes
 * give three chunks, and the third holds 50 payload bytes followed by 50 zeros. Building one from
 * 1000 bytes or more fails, because ten or more chunks are rejected.
 */
package com.mivaza.foundations.messaging;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePartitioner extends ArrayList<Byte[]> {
	private static final Logger logger = LoggerFactory.getLogger(MessagePartitioner.class);
	private static int MAX_PARTITIONS = 10;
	private static int MAX_PARTITION_SIZE = 100;
	
	private Byte[] payload;
	private int currentIndex = 0;
	
	public MessagePartitioner(Byte[] payload) {
		this.payload = payload;
		partitionPayload();
	}
	
	private void partitionPayload() {
		// An empty payload gives no chunks, so the list is empty and hasNext returns false.
		List<Byte> bytes = Arrays.asList(payload);
		List<List<Byte>> lists = Lists.partition(bytes, MAX_PARTITION_SIZE);
		
		// Lists.transform is a lazy view; the conversion runs when addAll copies the chunks into
		// this list.
		List<Byte[]> partitions = Lists.transform(lists, new Function<List<Byte>, Byte[]>() {
			@Override
			public Byte[] apply(List<Byte> input) {
				Byte[] output = new Byte[MAX_PARTITION_SIZE];
				input.toArray(output);
				
				for (int i = input.size(); i < output.length; i++) {
					output[i] = 0;
				}
				return output;
			}
		});
		
		// Allows at most nine chunks, that is 900 bytes; a larger payload throws
		// IllegalArgumentException from the constructor.
		Preconditions.checkArgument(partitions.size() < MAX_PARTITIONS);
		super.addAll(partitions);
	}
	
	public void restIndex() {
		this.currentIndex = 0;
	}
	
	public Byte[] getNextPartition() {
		// Going past the last chunk throws IndexOutOfBoundsException; call hasNext first.
		return this.get(currentIndex++);
	}

	protected int getCurrentIndex() {
		return currentIndex;
	}

	protected void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	
	/**
	 * Probes the cursor position with get, so reaching the end also writes an error log line.
	 */
	public boolean hasNext() {
		try {
			this.get(this.currentIndex);
			return true;
		}catch(IndexOutOfBoundsException ex) {
			logger.error(ex.toString());
			return false;
		}
	}

}
