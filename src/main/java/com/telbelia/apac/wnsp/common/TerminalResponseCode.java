package com.telbelia.apac.wnsp.common;

import java.io.Serializable;

public enum TerminalResponseCode implements ResponseCode, Serializable {

	/** Terminal not initialized */
	NOINIT(10000),

	/**
	 * Generic communication failure
	 */
	COMM_ERROR(800),

	/** Declined Offline */
	DECLINE_OFFLINE(10001),

	/** The merchant cancelled the transaction. */
	CANCELED_BY_MERCHANT(10002),

	/** The user cancelled the transaction. */
	CANCELED_BY_USER(10003),

	/**
	 * No card detected
	 */
	READ_CARD_ERROR(20006),

	/**
	 * Unable to retrieve card details
	 */
	UNSUPPORTED_CARD(20007),

	/** Card is expired. Processing by host system not possible. */
	EXPIRED_CARD(20008),

	/**
	 * Generic failure
	 */
	FAILURE(20013),

	/** Card removed during transaction */
	CARD_REMOVED(20006),

	/** Multi-currency is disabled by the card. */
	MULTI_CURRENCY_DISABLED_BY_CARD(20007);


	private final int code;
	private final transient Type type;

	TerminalResponseCode(int rc) {
		this(rc, Type.ERROR);
	}

	TerminalResponseCode(int rc, Type type) {
		this.code = rc;
		this.type = type;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public Type getType() {
		return type;
	}
}
