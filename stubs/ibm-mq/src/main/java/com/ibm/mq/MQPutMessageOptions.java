/*
 * Stand-in for IBM MQ (see stubs/ibm-mq/pom.xml).
 */
package com.ibm.mq;

public class MQPutMessageOptions {

	public int options;
}
