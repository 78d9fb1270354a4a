package com.lornelix.dits.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 日期工具
 */
public class CalendarUtils {

	private static final int SEQUENCE_RANGE = 36 * 36 * 36 * 36;

	private static final AtomicInteger sequence = new AtomicInteger();

	/**
	 * A time-based id: the time to the millisecond and a four-character sequence, 21 characters,
	 * unique per call within the JVM.
	 */
	public static String toID(Date date) {
		int seq = Math.floorMod(sequence.getAndIncrement(), SEQUENCE_RANGE);
		String suffix = Integer.toString(SEQUENCE_RANGE + seq, 36).substring(1).toUpperCase();
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date) + suffix;
	}

	/**
	 * xs:dateTime text, null for null.
	 */
	public static String toXmlDateTime(Date date) {
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(date);
	}
}
