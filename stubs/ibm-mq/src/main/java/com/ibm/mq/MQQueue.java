/*
 * Stand-in for IBM MQ (see stubs/ibm-mq/pom.xml). Each message is one file in the queue's
 * folder, first in first out by name. A put writes a hidden file and renames it, so a message is
 * seen only once written whole; a get claims the oldest message by renaming it, so each message
 * is taken once, also across programs.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class MQQueue {

	private static final AtomicLong sequence = new AtomicLong();

	private static final String PROCESS = ManagementFactory.getRuntimeMXBean().getName().replaceAll("[^A-Za-z0-9]", "_");

	private final File folder;

	MQQueue(File folder) {
		this.folder = folder;
	}

	public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
		String name = String.format("%013d-%012d-%s.msg", System.currentTimeMillis(), sequence.incrementAndGet(), PROCESS);
		File part = new File(folder, "." + name);
		try {
			Files.write(part.toPath(), message.getBody());
			if (!part.renameTo(new File(folder, name))) {
				throw new IOException("rename failed");
			}
		} catch (IOException e) {
			part.delete();
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNKNOWN_OBJECT_NAME, folder + ": " + e.getMessage());
		}
	}

	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		long deadline = System.currentTimeMillis() + ((options.options & CMQC.MQGMO_WAIT) != 0 ? Math.max(0, options.waitInterval) : 0);
		while (true) {
			String[] names = folder.list((dir, name) -> name.endsWith(".msg") && !name.startsWith("."));
			if (names != null && names.length > 0) {
				Arrays.sort(names);
				for (String name : names) {
					File claimed = new File(folder, "." + name + ".got-" + PROCESS + "-" + sequence.incrementAndGet());
					if (new File(folder, name).renameTo(claimed)) {
						try {
							message.setBody(Files.readAllBytes(claimed.toPath()));
							return;
						} catch (IOException e) {
							throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNKNOWN_OBJECT_NAME, folder + ": " + e.getMessage());
						} finally {
							claimed.delete();
						}
					}
				}
			}
			if (System.currentTimeMillis() >= deadline) {
				throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, folder.getName());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, folder.getName());
			}
		}
	}

	public void close() throws MQException {
	}
}
