/*
 * Static helpers that report device and display properties and resize bitmaps. Nothing is cached,
 * so each call reads the current device or resource state.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;

/** 端末ごとの描画の差を吸収する補助関数 */
public class TCanvas {

	/** Amazon の端末 (Kindle) かどうか */
	public static boolean isKindle() {
		// Calling equalsIgnoreCase on the literal works when MANUFACTURER is null and matches any
		// letter case.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Kindle ではステータスバーを残す */
	public static boolean adjustKindle() {
		return isKindle();
	}

	public static Typeface getFontFamily() {
		return Typeface.DEFAULT;
	}

	public static int getFontStyle() {
		return Typeface.NORMAL;
	}

	/** 物理的な画素密度 (160dpi を 1 とする) */
	public static float getPixelDensity(Context context) {
		// Only the horizontal density is read; e.g. an xdpi of 320 gives 2.0.
		return context.getResources().getDisplayMetrics().xdpi / 160;
	}

	/** 倍率 magnification で拡大縮小した画像 */
	public static Bitmap scalingBitmap(Bitmap bitmap, float magnification) {
		if (bitmap == null) {
			return null;
		}
		// Sizes are truncated toward zero and raised to at least 1, so createScaledBitmap never
		// gets a zero dimension; e.g. 3 px at 0.25 gives 0, which becomes 1.
		int w = Math.max(1, (int) (bitmap.getWidth() * magnification));
		int h = Math.max(1, (int) (bitmap.getHeight() * magnification));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
