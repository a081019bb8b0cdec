/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package net.torrario.avg.mimisuma;

import android.util.Log;

/** デバッグ用のログ出力 */
public class LogUtil {
	private static final String Tag = "Avg";

	public static void log(String message) {
		Log.d(Tag, message);
	}
}
