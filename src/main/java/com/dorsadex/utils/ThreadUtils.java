package com.dorsadex.utils;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Sleeps the given milliseconds; an interrupt is kept on the thread and ends the wait with an
	 * IllegalStateException carrying the given message.
	 */
	public static void sleep(long millis, String interruptedMessage) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restoring the flag lets callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(interruptedMessage, e);
		}
	}
}
