package com.music.ciumeira;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh int on every call, used as PendingIntent request codes so that intents
 * differing only in their extras stay separate PendingIntents.
 */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
