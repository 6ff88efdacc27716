/*
 * Error reports go through one shared Print. e appends the throwable's stack trace to the
 * formatted message and passes it to Print.println. println tags the line with its caller's class
 * and method, and lets subclasses reshape the text in processMessage before it reaches the Android
 * log.
 */
package com.playscape.utils;

import android.util.Log;

/**
 * Logging through a {@link Print}, which decides where a message goes.
 */
public class Ln {
	private static final Print sPrint = new Print();

	public static int e(Throwable throwable, String format, Object... args) {
		// The message and the stack trace are joined with a newline into one log entry, and the
		// result is the value Log.println returns.
		return sPrint.println(Log.ERROR, L.format(format, args) + '\n' + Log.getStackTraceString(throwable));
	}

	/**
	 * Prints to the Android log; subclasses send messages elsewhere too.
	 */
	public static class Print {
		public int println(int priority, String msg) {
			// Depth 1 skips println itself, so the tag names println's caller: trace[2] is println
			// and trace[3] its caller, which gives "Ln.e" when reached through Ln.e.
			return Log.println(priority, getScope(1), processMessage(msg));
		}

		protected String processMessage(String msg) {
			return msg;
		}

		/**
		 * A tag naming the frame that many calls above the caller of getScope: 0 is the caller
		 * itself. Past the bottom of the stack, the outermost frame.
		 */
		protected static String getScope(int depth) {
			// The index is capped at the last element, so a depth larger than the stack names the
			// outermost frame instead of throwing.
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			// trace[0] is getStackTrace, trace[1] this method, trace[2] its caller
			StackTraceElement frame = trace[Math.min(depth + 2, trace.length - 1)];
			String className = frame.getClassName();
			// Drops the package, so class com.playscape.utils.Ln with method e becomes "Ln.e". A
			// class name without a dot stays whole, because lastIndexOf returns -1 and substring
			// starts at 0.
			return className.substring(className.lastIndexOf('.') + 1) + "." + frame.getMethodName();
		}
	}
}
