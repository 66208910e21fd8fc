/*
 * Tagged logging to the Android log at debug, info and warn levels. Each call passes two gates: a
 * global enabled switch, and a bit in the caller's TagProvider level. Messages are written in
 * pieces of at most 1024 characters by a ChunkedLogger that writes at that level. The static block
 * derives the switches from flags when the class loads.
 */
package app.util;

import android.util.Log;

import java.io.File;

public final class Logger {
	public static interface TagProvider {
		public String getTag();

		public int getLevel();

	}

	/**
	 * Debug日志
	 */
	@SuppressWarnings({ "all" })
	public static void debug(final Logger.TagProvider tagProvider, final String message) {
		// Debug output checks the VERBOSE bit of the provider's level, not the DEBUG bit.
		if (!debugEnabled) {
			return;
		}

		if (((tagProvider.getLevel() & VERBOSE) == VERBOSE)) {
			debugLogger.logChunked(tagProvider.getTag(), message);
		}
	}

	/**
	 * Info日志
	 */
	@SuppressWarnings({ "all" })
	public static void info(final Logger.TagProvider tagProvider, final String message) {
		if (!infoEnabled) {
			return;
		}

		if (((tagProvider.getLevel() & INFO) == INFO)) {
			infoLogger.logChunked(tagProvider.getTag(), message);
		}
	}

	/**
	 * Warn日志
	 */
	@SuppressWarnings({ "all" })
	public static void warn(final Logger.TagProvider tagProvider, final String message) {
		if (!warnEnabled) {
			return;
		}

		if (((tagProvider.getLevel() & WARNING) == WARNING)) {
			warnLogger.logChunked(tagProvider.getTag(), message);
		}
	}

	/**
	 * A level of -1 has every bit set, so this provider passes every level test.
	 */
	public static final TagProvider noTagProvider = new TagProvider() {

		@Override
		public String getTag() {
			return "NO_TAG_PRESENT";
		}

		@Override
		public int getLevel() {
			return -1;
		}
	};

	public static final DebugLogger debugLogger = new DebugLogger();
	public static final InfoLogger infoLogger = new InfoLogger();
	public static final WarnLogger warnLogger = new WarnLogger();

	/**
	 * These starting values are replaced in the static block below, which runs after these
	 * initializers. With flags holding all bits, all three switches end up true.
	 */
	public static boolean debugEnabled = true;
	public static boolean infoEnabled  = false;
	public static boolean warnEnabled  = false;

	// ------------------------------------------------------------------
	// Flags
	// ------------------------------------------------------------------
	// log level
	private static final int VERBOSE = 1 << 0;
	private static final int DEBUG   = 1 << 1;
	private static final int INFO    = 1 << 2;
	private static final int WARNING = 1 << 3;
	private static final int ERROR   = 1 << 4;

	/**
	 * Changing flags after class load does not affect the switches, because they are computed only
	 * once.
	 */
	public static int flags = VERBOSE | DEBUG | INFO | WARNING | ERROR;
	/**
	 * Rounds value up to a multiple of chunk; this holds only when chunk is a power of two. For
	 * example, alignUp(2500, 1024) = 3523 & ~1023 = 3072.
	 */
	public static int alignUp(int value, int chunk) {
		return (value + chunk - 1) & ~(chunk - 1);
	}

	static {
		debugEnabled = ((flags & VERBOSE) == VERBOSE);
		infoEnabled = ((flags & INFO) == INFO);
		warnEnabled = ((flags & WARNING) == WARNING);
		// Removes a fixed file on external storage, if it exists, each time the class loads.
		File flagFile = new File("/mnt/sdcard/com.storyapp.flag");
		if (flagFile.exists()) {
			flagFile.delete();
		}
	}

	public static abstract class ChunkedLogger {
		
		public abstract void write(String tag, String message);

		public void logChunked(String tag, String message) {
			// The number of pieces is the aligned length divided by 1024. A 2500-character message
			// gives three writes: 0–1024, 1024–2048 and 2048–2500. An empty message writes
			// nothing.
			int alignedLength = alignUp(message.length(), 1024);
			int i = 0;
			while (i < alignedLength / 1024) {
				int start = i * 1024;
				i++;
				int end = i * 1024;
				// The final piece is cut at the message end so that substring stays within bounds.
				if (end > message.length()) {
					end = message.length();
				}
				write(tag, message.substring(start, end));
			}
		}
	}

	public static class DebugLogger extends Logger.ChunkedLogger {
		
		@Override
		public void write(String tag, String message) {
			Log.d(tag, message);
		}
	}

	public static class InfoLogger extends Logger.ChunkedLogger {
		
		@Override
		public void write(String tag, String message) {
			Log.i(tag, message);
		}
	}

	public static class WarnLogger extends Logger.ChunkedLogger {
		
		@Override
		public void write(String tag, String message) {
			Log.w(tag, message);
		}
	}

}
