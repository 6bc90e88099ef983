/*
 * Filters messages by one global level and prints them to logcat. When a log directory is set, the
 * same text is also appended to one file per day on a single background thread. Every public
 * method goes through print. writeFile creates the executor lazily and captures the time and
 * directory when the message is logged, so each file line carries the moment of logging even if it
 * is written later.
 */
package com.zalderia.blueprint.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志。级别同 android.util.Log（VERBOSE=2 … ERROR=6），低于当前级别的日志不输出。
 * 设置了日志目录（UtilInstance.init）后，输出的日志同时按天追加到该目录的文件里。
 */
public class LogUtil {

	private static final String DEFAULT_TAG = "BLUEPRINT";

	/**
	 * Defaults to WARN, so debug and info messages are dropped until setLogLevel lowers the level.
	 */
	private static volatile int logLevel = Log.WARN;

	private static volatile String logDir;

	private static ExecutorService fileWriter;

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	/**
	 * 日志文件所在目录，null 表示不写文件。
	 */
	public static void setLogDir(String dir) {
		logDir = dir;
	}

	/**
	 * 是否输出 debug 日志。
	 */
	public static boolean isDebugEnabled(String tag) {
		// The tag is ignored; only the global level decides.
		return logLevel <= Log.DEBUG;
	}

	public static void log(String msg) {
		print(Log.DEBUG, DEFAULT_TAG, msg, null);
	}

	public static void log(String tag, String msg) {
		print(Log.DEBUG, tag, msg, null);
	}

	public static void debug(String tag, String msg) {
		print(Log.DEBUG, tag, msg, null);
	}

	public static void info(String tag, String msg) {
		print(Log.INFO, tag, msg, null);
	}

	public static void warn(String tag, String msg) {
		print(Log.WARN, tag, msg, null);
	}

	public static void error(String tag, String msg) {
		print(Log.ERROR, tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable e) {
		print(Log.ERROR, tag, msg, e);
	}

	public static void error(Throwable e) {
		print(Log.ERROR, DEFAULT_TAG, e == null ? null : e.getMessage(), e);
	}

	private static void print(int level, String tag, String msg, Throwable e) {
		// Example with the default level WARN (5): debug (3) returns here, while error (6) goes
		// on.
		if (level < logLevel) {
			return;
		}
		if (tag == null) {
			tag = DEFAULT_TAG;
		}
		String text = msg == null ? "null" : msg;
		if (e != null) {
			// The stack trace is appended to the same text, so logcat and the file both receive
			// it.
			text = text + '\n' + Log.getStackTraceString(e);
		}
		Log.println(level, tag, text);
		writeFile(level, tag, text);
	}

	private static void writeFile(final int level, final String tag, final String text) {
		// logDir is read once, so the task writes to the directory that was current when the
		// message was logged.
		final String dir = logDir;
		if (dir == null) {
			return;
		}
		final long time = System.currentTimeMillis();
		synchronized (LogUtil.class) {
			if (fileWriter == null) {
				// A single thread runs tasks in submission order, so lines in the file keep the
				// order of the calls. This code never shuts the executor down.
				fileWriter = Executors.newSingleThreadExecutor();
			}
		}
		fileWriter.execute(new Runnable() {
			@Override
			public void run() {
				Date date = new Date(time);
				File folder = new File(dir);
				if (!folder.exists() && !folder.mkdirs()) {
					return;
				}
				File file = new File(folder,
						new SimpleDateFormat("yyyyMMdd", Locale.US).format(date) + ".log");
				PrintWriter out = null;
				try {
					// Opens in append mode; every message opens and closes the file again.
					out = new PrintWriter(new FileWriter(file, true));
					out.print(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(date));
					out.print(' ');
					out.print(levelName(level));
					out.print('/');
					out.print(tag);
					out.print(": ");
					out.println(text);
				} catch (IOException ignored) {
					// 写日志失败不再记录
				} finally {
					if (out != null) {
						out.close();
					}
				}
			}
		});
	}

	private static char levelName(int level) {
		switch (level) {
			case Log.VERBOSE:
				return 'V';
			case Log.DEBUG:
				return 'D';
			case Log.INFO:
				return 'I';
			case Log.WARN:
				return 'W';
			// Covers ERROR and any other value, such as ASSERT (7).
			default:
				return 'E';
		}
	}
}
