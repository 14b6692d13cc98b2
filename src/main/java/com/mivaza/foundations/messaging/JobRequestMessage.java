/*
 * Wraps a job request id as a message whose id is that request id.
 */
package com.mivaza.foundations.messaging;

import com.google.common.base.MoreObjects;

public class JobRequestMessage implements LmsMessage {

	private final String jobRequestId;

	public JobRequestMessage(String jobRequestId) {
		this.jobRequestId = jobRequestId;
	}

	@Override
	public String getId() {
		return jobRequestId;
	}

	/**
	 * Returns null, so no destination is carried.
	 */
	@Override
	public String getDestination() {
		return null;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).
				add("jobRequestId", jobRequestId)
				.toString();
	}
}
