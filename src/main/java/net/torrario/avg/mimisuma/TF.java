/*
 * Static helpers for the game: classifying a char as half- or full-width, padding numbers into
 * fixed-width decimal or hex text, lenient string-to-int parsing, scanning over spaces and tabs,
 * wrapping or clamping an index, drawing a bitmap unscaled, and building a hex dump with a
 * Shift_JIS-aware text column. dump relies on toHex and dumpchar; nothing here keeps state.
 */
package net.torrario.avg.mimisuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class TF {

	/**
	 * 文字(1文字分)が半角か全角どうか調べる。
	 */
	public static boolean isHankaku(char c) {
		boolean flag = true;

		// 一部には半角文字だが強制的に全角文字とみなすものが存在する。

		if (c == 0xb4 || c == 0xa8
				|| c == 0xff3c
				|| c == 0xb1 || c == 0xd7 || c == 0xf7 || c == 0xb0
				|| c == 0xffe0 || c == 0xffe1 || c == 0xa7 || c == 0xffe2
				|| c == 0xb6) {
			return false;
		}

		if (c < 0x100) {
			// 一般的な半角文字の範囲
			flag = true;
		} else if (c >= 0xff61 && c <= 0xff9f) {
			// 半角カタカナの範囲
			flag = true;
		} else {
			// 全角文字の範囲
			flag = false;
		}

		return flag;
	}

	/**
	 * Left-pads with spaces up to length, e.g. toStr(7, 3) gives "  7"; negative values and values
	 * already that long come back unchanged.
	 */
	public static String toStr(int val, int length) {
		String str = val + "";
		if (val >= 0) {
			for (int i = str.length(); i < length; i++) {
				str = " " + str;
			}
		}
		return str;
	}

	public static String toStr0(int val, int length) {
		String str = val + "";
		if (val >= 0) {
			for (int i = str.length(); i < length; i++) {
				str = "0" + str;
			}
		}
		return str;
	}

	/**
	 * Fills exactly length lowercase hex digits from the right, one nibble each, so higher digits
	 * are dropped: toHex(0x1234, 2) gives "34", toHex(10, 3) gives "00a".
	 */
	public static String toHex(int val, int length) {
		byte[] c = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			c[i] = '0';
			c[i] += val & 0xf;
			if (c[i] > '9') {
				c[i] += 'a' - '9' - 1;
			}
			val >>= 4;
		}
		return new String(c);
	}

	/**
	 * A "0x" prefix is parsed as hex through long and then narrowed, so "0xffffffff" gives -1; any
	 * failure, including a null string, yields 0.
	 */
	public static int strToInt(String str) {
		int i;
		try {
			if (str.length() > 2 && "0x".equals(str.substring(0, 2))) {
				i = (int) Long.parseLong(str.substring(2, str.length()), 16);
			} else {
				i = Integer.valueOf(str).intValue();
			}
		} catch (Exception e) {
			i = 0;
		}
		return i;
	}

	public static int skipSpace(String str, int offset) {
		int i = offset;
		int size = str.length();
		while (i < size) {
			char c = str.charAt(i);
			if (c != ' ' && c != 9) {
				break;
			}
			i++;
		}
		return i;
	}

	public static int skipWord(String str, int offset) {
		int i = offset;
		int size = str.length();
		while (i < size) {
			char c = str.charAt(i);
			if (c == ' ' || c == 9) {
				break;
			}
			i++;
		}
		return i;
	}

	/**
	 * Wraps by one period only: round(-1, 10) gives 9 and round(10, 10) gives 0, but round(25, 10)
	 * gives 15.
	 */
	public static int round(int val, int max) {
		if (val < max) {
			if (val < 0) {
				val += max;
			}
		} else {
			val -= max;
		}
		return val;
	}

	public static int limit(int val, int max) {
		if (val >= max) {
			return max;
		} else if (val < 0) {
			return 0;
		}
		return val;
	}

	public static void drawBitmap(Canvas canvas, Bitmap bitmap, int x,
			int y) {
		Rect src = new Rect();
		Rect dst = new Rect();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		src.left = 0;
		src.top = 0;
		src.right = w;
		src.bottom = h;
		dst.left = x;
		dst.top = y;
		dst.right = x + w;
		dst.bottom = y + h;
		canvas.drawBitmap(bitmap, src, dst, null);
	}

	/**
	 * Each output line holds a 4-digit hex position counter, up to 16 bytes in hex and their text
	 * from dumpchar; a partial last line is padded with spaces so its text column lines up.
	 */
	public static String dump(byte[] buf, int offset, int length) {
		String str = "";
		int i;
		int cnt;
		cnt = 0;
		byte[] work = new byte[16];
		for (i = 0; i < length; cnt = (cnt + 1) & 0xf, i++) {
			work[cnt] = buf[offset];
			if (cnt == 0) {
				str += toHex(i, 4) + " ";
			}
			str += toHex(buf[offset] & 0xff, 2) + " ";
			offset++;
			if ((cnt & 0xf) == 0xf) {
				str += (dumpchar(work, 16));
				str += "\n";
			}
		}
		if (cnt != 0) {
			for (i = cnt; i < 16; i++) {
				str += "   ";
			}
			str += (dumpchar(work, cnt));
			str += "\n";
		}
		return str;
	}

	public static String dumpchar(byte[] buf, int length) {
		int i;
		byte c;
		boolean skipflag = false;
		String str = "";
		for (i = 0; i < length; i++) {
			if (skipflag) {
				skipflag = false;
				continue;
			}
			// Bytes 0xa0..0xdf are shifted by 0xfec0 into 0xff60..0xff9f, e.g. 0xa1 becomes
			// 0xff61; other bytes with the high bit set are decoded together with the next byte as
			// a Shift_JIS pair, and that next byte is then skipped.
			if (buf[i] >= 0x20 && buf[i] < 0x7f || buf[i] >= (byte) 0xa0
					&& buf[i] <= (byte) 0xdf) {
				c = buf[i];
				str += (char) (c < 0 ? (c & 0xff) + 0xfec0 : c);
			} else {
				if (buf[i] < 0 && i < length - 1) {
					try {
						str += new String(buf, i, 2, "SJIS");
						skipflag = true;
					} catch (Exception e) {
						str += ".";
					}
				} else {
					str += ".";
				}
			}
		}
		return str;
	}
}
