/*
 * Stand-in for IBM MQ (see stubs/ibm-mq/pom.xml): the constants DITS uses, with IBM's values.
 */
package com.ibm.mq.constants;

public interface CMQC {

	int MQCC_FAILED = 2;

	int MQRC_NO_MSG_AVAILABLE = 2033;

	int MQRC_Q_MGR_NAME_ERROR = 2058;

	int MQRC_UNKNOWN_OBJECT_NAME = 2085;

	int MQRC_CONNECTION_BROKEN = 2009;

	int MQOO_INPUT_SHARED = 2;

	int MQOO_OUTPUT = 16;

	int MQOO_FAIL_IF_QUIESCING = 8192;

	int MQGMO_WAIT = 1;

	int MQGMO_FAIL_IF_QUIESCING = 8192;

	String MQFMT_STRING = "MQSTR   ";
}
