/*
 * Maps short result codes reported for an update to constants carrying a description and a
 * negative flag that marks failures. Codes 0 to 14 are update-specific, 100 to 505 follow the
 * standard HTTP status codes, 600 to 604 are transport and resource errors, and 1000 is the
 * catch-all. fromCode turns a received code back into a constant and falls back to UNKNOWN_ERROR.
 */
package com.mivaza.foundations.messaging;

public enum FotaStatusMessage {
	/**
	 * Success-style codes pass false explicitly; any constant built with the two-argument
	 * constructor counts as negative.
	 */
	NO_ERROR((short)0, "No error" , false),

	UPGRADE_DONE((short)1, "Upgrade done",false),

	/**
	 * Codes 2 to 14 use the two-argument constructor, so each reports isNegative() as true.
	 */
	FLASH_WRITE((short)2, "Failed to write to flash"),

	URL_CRC_MISMATCH((short)3, "URL CRC mismatch"),

	TRIGGER_WRITE((short)4, "Failed to write trigger to flash"),

	URL_WRITE((short)5, "Failed to write URL to flash"),

	CRC_WRITE((short)6, "Failed to write CRC to flash"),

	SIGNATURE_MISMATCH((short)7, "Signature mismatch"),

	MISSED_DOWNLOAD_WINDOW((short)8, "Missed download window"),

	MISSED_UPGRADE_WINDOW((short)9, "Missed upgrade window"),

	BATTERY_CURRENT_WINDOW((short)10, "No current window in battery"),

	DOWNLOAD_FAILED((short)11, "Download failed"),

	UPGRADE_FAILED((short)12, "Upgrade failed"),

	ABORT_COMMAND((short)13, "Abort command"),

	UNKNOWN_ERROR_FOTA((short)14, "Unknown peripheral FOTA status"),

	/**
	 * The informational, success and redirect HTTP codes 100 to 307 are marked non-negative, so a
	 * 302 is not treated as a failure.
	 */
	CONTINUE((short)100, "continue", false),

	SWITCHING_PROTOCOLS((short)101, "switching protocols", false),

	OK((short)200, "OK", false),

	CREATED((short)201, "Created", false),

	ACCEPTED((short)202, "Accepted", false),

	NON_AUTHORITATIVE((short)203, "Non authoritative information", false),

	NO_CONTENT((short)204, "No content", false),

	RESET_CONTENT((short)205, "Reset content", false),

	PARETIAL_CONTENT((short)206, "partial content", false),

	MULTIPLE_CHOICES((short)300, "Multiple choices", false),

	MOVED_PERMANENTLY((short)301, "Moved permanently", false),

	FOUND((short)302, "Found", false),

	SEE_OTHER((short)303, "See other", false),

	NOT_MODIFIED((short)304, "Not modified", false),

	USE_PROXY((short)305, "Use proxy", false),

	TEMPORARY_REDIRECT((short)307, "Temporary redirect", false),

	/**
	 * The client and server error codes 400 to 505 default to negative.
	 */
	BAD_REQUEST((short)400, "Bad request"),

	UNAUTHORIZED((short)401, "Unauthorized"),

	PAYMENT_REQAUIRED((short)402, "Payment required"),

	FORBIDDEN((short)403, "Forbidden"),

	NOT_FOUND((short)404, "Not found"),

	METHOD_NOT_ALLOWED((short)405, "Method not allowed"),

	NOT_ACCEPTABLE((short)406, "Not acceptable"),

	PROXY_AUTHENTICATION_REQUIRED((short)407, "Proxy authentication required"),

	REQUEST_TIME_OUT((short)408, "Request time out"),

	CONFLICT((short)409, "Conflict"),

	GONE((short)410, "Gone"),

	LENGTH_REQUIRED((short)411, "Length required"),

	PRECONDITION_FAILED((short)412, "Precondition failed"),

	REQUEST_ENTITY_TOO_LARGE((short)413, "Request entity too large"),

	REQUEST_URI_TOO_LARGE((short)414, "Request URI too large"),

	UNSUPPORTED_MEDIA_TYPE((short)415, "unsupported media type"),

	REQUESTED_RANGE_NOT_SATISFIED((short)416, "Requested range not satisfied"),

	EXPECTATION_FAILED((short)417, "Exception failed"),

	INTERNAL_SERVER_ERROR((short)500, "Internal server error"),

	NOT_IMPLEMENTED((short)501, "Not implemented"),

	BAG_GATEWAY((short)502, "Bad gateway"),

	SERVICE_UNAVAILABLE((short)503, "Service unavailable"),

	GATEWAY_TIMEOUT((short)504, "Gateway timeout"),

	HTTP_VERSION_NOT_SUPPORTED((short)505, "HTTP version not suported"),

	/**
	 * Codes 600 to 604 sit outside the HTTP range, and all of them are negative.
	 */
	NOT_HTTP_PDU((short)600, "Not HTTP PDU"),

	NETWORK_ERROR((short)601, "Network error"),

	NO_MEMORY((short)602, "No memory"),

	DNS_ERROR((short)603, "DNS error"),

	STACK_BUSY((short)604, "Stack busy"),

	/**
	 * Code 1000 is also what fromCode returns for any code it cannot match.
	 */
	UNKNOWN_ERROR((short)1000, "Unknown Error");

	private short errorNumber;
	/**
	 * True marks a code that signals failure; it is set only through the constructors.
	 */
	private boolean negative;
	private String description;

	FotaStatusMessage(short errorNumber, String description)
	{
		this.errorNumber = errorNumber;
		this.description = description;
		this.negative = true;

	}

	FotaStatusMessage(short errorNumber, String description, boolean negative)
	{
		this.errorNumber = errorNumber;
		this.description = description;
		this.negative = negative;

	}

	public short getErrorNumber()
	{
		return errorNumber;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isNegative()
	{
		return negative;
	}

	/**
	 * Scans every constant in declaration order and returns the first one with an equal code; an
	 * unlisted value such as 299 gets UNKNOWN_ERROR, never null.
	 */
	public static FotaStatusMessage fromCode(short code)
	{
		for (FotaStatusMessage message : values())
		{
			if (message.getErrorNumber() == code)
				return message;
		}
		return UNKNOWN_ERROR;
	}
}
