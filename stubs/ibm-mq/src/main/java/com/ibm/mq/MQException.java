/*
 * Stand-in for IBM MQ (see stubs/ibm-mq/pom.xml): only the members DITS calls, with the
 * signatures of IBM's client.
 */
package com.ibm.mq;

/**
 * A failed MQ call, with the completion and reason codes IBM's client uses.
 */
public class MQException extends Exception {

	private static final long serialVersionUID = 1L;

	public int completionCode;

	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super(String.format("MQ call failed: completion code %d, reason %d (%s)", completionCode, reasonCode, source));
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
