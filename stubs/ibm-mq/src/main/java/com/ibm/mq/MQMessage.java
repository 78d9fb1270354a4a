/*
 * Stand-in for IBM MQ (see stubs/ibm-mq/pom.xml).
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A message body: written, then read back from the start after a get.
 */
public class MQMessage {

	public String format = "        ";

	public int characterSet = 1208;

	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	private byte[] data = new byte[0];

	private int position;

	public void write(byte[] bytes) throws IOException {
		body.write(bytes);
	}

	/** The bytes not yet read. */
	public int getDataLength() throws IOException {
		return data.length - position;
	}

	public void readFully(byte[] bytes) throws IOException {
		if (bytes.length > getDataLength()) {
			throw new EOFException();
		}
		System.arraycopy(data, position, bytes, 0, bytes.length);
		position += bytes.length;
	}

	byte[] getBody() {
		return body.toByteArray();
	}

	void setBody(byte[] bytes) {
		data = bytes;
		position = 0;
		body = new ByteArrayOutputStream();
	}
}
