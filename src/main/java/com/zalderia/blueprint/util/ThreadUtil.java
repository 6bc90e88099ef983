/*
 * Dispatches work to two places: a shared cached pool of daemon threads for background jobs, and
 * the main looper for UI work. Background Runnables are wrapped so that a thrown exception goes to
 * ExceptionHandler instead of ending the worker. The Producer/Consumer variant chains the two,
 * producing off the main thread and delivering on it. The main Handler is created once, on first
 * use.
 */
package com.zalderia.blueprint.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zalderia.blueprint.util.inter.Consumer;
import com.zalderia.blueprint.util.inter.Producer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工具：后台线程池和 UI 线程（主 Looper）。
 */
public class ThreadUtil {

	/**
	 * Threads are created on demand and reused, named with a running counter, and marked daemon so
	 * they do not keep the JVM alive.
	 */
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "bp-background-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});

	private static volatile Handler mainHandler;

	private static Handler mainHandler() {
		// Double-checked locking; the volatile field makes the handler built by one thread visible
		// to the others.
		if (mainHandler == null) {
			synchronized (ThreadUtil.class) {
				if (mainHandler == null) {
					mainHandler = new Handler(Looper.getMainLooper());
				}
			}
		}
		return mainHandler;
	}

	private static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * 在 UI 线程执行；当前就是 UI 线程时立即执行。
	 */
	public static void runOnUiThread(Runnable runnable) {
		// Running inline means the runnable executes ahead of anything already queued on the main
		// looper, whereas runOnUiThreadDelayed always posts.
		if (isUiThread()) {
			runnable.run();
		} else {
			mainHandler().post(runnable);
		}
	}

	public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
		mainHandler().postDelayed(runnable, delayMillis);
	}

	/**
	 * 在后台线程执行。
	 */
	public static void execute(Runnable runnable) {
		BACKGROUND.execute(guard(runnable));
	}

	public static void runInBackground(Runnable runnable) {
		execute(runnable);
	}

	public static void runOnBackground(Runnable runnable) {
		execute(runnable);
	}

	/**
	 * producer 在后台线程执行，其结果交给 UI 线程的 consumer。
	 * producer 抛出异常时交给 ExceptionHandler，consumer 收到 null。
	 */
	public static <T> void execute(final Producer<T> producer, final Consumer<T> consumer) {
		BACKGROUND.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				try {
					result = producer.produce();
				} catch (Throwable e) {
					ExceptionHandler.getInstance().handle(e);
				}
				// A failed producer still reaches the consumer, with null, so a null result cannot
				// be told apart from a failure.
				final T value = result;
				if (consumer != null) {
					mainHandler().post(new Runnable() {
						@Override
						public void run() {
							consumer.accept(value);
						}
					});
				}
			}
		});
	}

	/**
	 * 在后台线程池上执行 AsyncTask。
	 */
	@SafeVarargs
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
		// Tasks go to the cached pool, so several run at once rather than one after another.
		task.executeOnExecutor(BACKGROUND, params);
	}

	private static Runnable guard(final Runnable runnable) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {
					ExceptionHandler.getInstance().handle(e);
				}
			}
		};
	}
}
