package com.zalderia.blueprint.util;

import java.util.Timer;

/**
 * 定时器。
 */
public class TimerUtil {

	/**
	 * 新建一个有名字的 Timer；isDaemon 为 true 时它的线程不阻止进程退出。
	 */
	public static Timer newTimer(String name, boolean isDaemon) {
		return new Timer(name, isDaemon);
	}
}
