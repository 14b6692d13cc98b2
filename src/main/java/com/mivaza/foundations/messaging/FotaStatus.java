/*
 * Lists the update progress stages, each pairing a status number from 0 to 5 with display text;
 * fromName turns a received number back into its stage.
 */
package com.mivaza.foundations.messaging;

public enum FotaStatus {

	IDLE(0, "Idle"),
	GETTING_URL(1, "Getting URL"),
	WAITING_FOR_DOWNLOAD(2, "Waiting for download"),
	DOWNLOADING(3, "downloading"),
	WAITING_FOR_UPGRADE(4, "Waiting for upgrade"),
	STARTING_UPGRADE(5, "Starting upgrade"),
	;

	private int statusNumber;
	private String displayMessage;

	FotaStatus(int statusNumber, String displayMessage) {
		this.statusNumber = statusNumber;
		this.displayMessage = displayMessage;
	}

	/**
	 * Matches by status number rather than by name, scanning all constants; a number outside 0 to
	 * 5, such as 7, yields null.
	 */
	public static FotaStatus fromName(int statusNumber)
	{
		for (FotaStatus cause : values())
		{
			if (cause.getStatusNumber() == statusNumber)
				return cause;
		}
		return null;
	}

	public int getStatusNumber() {
		return statusNumber;
	}

	public String getDisplayMessage() {
		return displayMessage;
	}
}
