/*
 * Stand-in for IBM MQ (see stubs/ibm-mq/pom.xml).
 */
package com.ibm.mq;

/**
 * Get options: MQGMO_WAIT in options makes a get on an empty queue wait up to waitInterval
 * milliseconds.
 */
public class MQGetMessageOptions {

	public int options;

	public int waitInterval;
}
