/*
 * Walks a text string one character at a time, reading backslash escapes and giving each character
 * a pitch from the font size. \n ends a line, \c and \w read a number into the color and wait, and
 * \h yields code point 0x2665. When the text opens with 0x3010, the first line is measured and
 * stored as the name, and startIndex moves past it so resetStringIndex replays only the body. One
 * TCharacter is reused and changed on every call, so callers get the same object each time.
 */
package net.torrario.avg.mimisuma;

import android.graphics.Paint;

class TString {
	
	/**
	 * Used as the color when the constructor without a color argument is called.
	 */
	private static final int DefaultColor = -1; 

	private String string;
	private int stringIndex;
	private char escape;
	private TCharacter character;
	private int defaultColor;
	private int fontsize;
	private int startIndex;
	private String name;
	private int nameWidth;
	
	TString(String s, int fontSize, Paint paint) {
		string = s;
		stringIndex = 0;
		escape = 0;
		character = new TCharacter();
		defaultColor = DefaultColor;
		character.color = DefaultColor;
		character.wait = 0;
		character.isName = false;
		fontsize = fontSize;
		name = "";
		nameWidth = makeNameWidth(paint);
	}

	TString(String s, int color, int fontSize, Paint paint) {
		string = s;
		stringIndex = 0;
		escape = 0;
		character = new TCharacter();
		defaultColor = color;
		character.color = color;
		character.wait = 0;
		character.isName = false;
		fontsize = fontSize;
		name = "";
		nameWidth = makeNameWidth(paint);
	}
	/**
	 * Rewinds to just after the name line and restores the default color. The wait value is not
	 * reset.
	 */
	public void resetStringIndex() {
		stringIndex = startIndex;
		character.color = defaultColor;
	}
	public void setDefaultStringIndex() {
		stringIndex = 0;
	}
	/**
	 * Returns null at the end of the string. \c and \w change the color or wait and keep scanning,
	 * so they never return a character of their own.
	 */
	public TCharacter getCharacter(Paint p) {
		if (string == null || stringIndex >= string.length())
			return null;
		while(stringIndex < string.length()) {
			character.character = string.charAt(stringIndex);
			if (escape != 0) {
				if (character.character == 'n') {
					character.character = '\n';
					escape = 0;
					stringIndex += 1;
					break;
				} else if (character.character == 'c') {
					character.color = getParam();
					character.character = 0;
					escape = 0;
					continue;
				} else if (character.character == 'w') {
					character.wait = getParam();
					character.character = 0;
					escape = 0;
					continue;
				} else if (character.character == 'h') {
					character.character = 0x2665;
					escape = 0;
				} else {
					escape = 0;
				}
			} else if (character.character == '\\') {
				escape = character.character;
				stringIndex += 1;
				continue;
			}
			stringIndex += 1;
			break;
		}
		// Control characters take no width, half-width ones take half the font size and all others
		// the full size, so fontsize 24 gives 0, 12 or 24.
		if (character.character < 0x20) {
			character.pitch = 0;
		} else if (TF.isHankaku(character.character)) {
			if (TCanvas.isKindle() && p != null) {
				// Measures the character just consumed, at stringIndex-1.
				character.pitch = (int) p.measureText(string, stringIndex-1, stringIndex);
			} else {
				character.pitch = fontsize / 2;
			}
		} else {
			character.pitch = fontsize;
		}
		if (character.character == (char) 0x3010) {
			character.isName = true;
		} else if (character.character == (char) 0x3011) {
			character.isName = false;
		}
		return character;
	}
	public String getString() {
		String s = "";
		for (;;) {
			TCharacter c = getCharacter(null);
			if (c == null)
				break;
			s += c.character;
		}
		return s;
	}
	/**
	 * Reads the first line only when it opens with 0x3010. The stop at '\n' has already consumed
	 * the newline, so startIndex lands on the next line. Otherwise the index is rewound to 0.
	 */
	public int makeNameWidth(Paint p) {
		int w = 0;
		if (string != null) {
			TCharacter c = getCharacter(p);
			if (c != null && c.character == (char) 0x3010) {
				/* 先頭行を名前として扱う */
				for (; c != null; c = getCharacter(p)) {
					if (c.character == '\n') {
						break;
					}
					w += c.pitch;
					if (c.character != (char) 0x3010 && c.character != (char) 0x3011) {
						name += c.character;
					}
				}
			} else {
				stringIndex = 0;
			}
			startIndex = stringIndex;
		}
		return w;
	}
	public int getNameWidth(boolean withoutBrackets) {
		// Subtracts two full-width bracket widths, so nameWidth 120 at fontsize 24 gives 72.
		return nameWidth - (withoutBrackets ? fontsize * 2 : 0);
	}
	/**
	 * stringIndex points at the escape letter. After it the method reads up to 8 hex digits
	 * following a 0x prefix, or otherwise decimal digits, passes that text to TF.strToInt and
	 * leaves stringIndex on the first character after the digits. For example, "\w30x" gives "30",
	 * and the index stops on 'x'.
	 */
	private int getParam() {
		int param = 0;
		int paramEnd = stringIndex + 1;
		if (paramEnd + 2 <= string.length()
		&& string.charAt(paramEnd) == '0' && string.charAt(paramEnd + 1) == 'x') {
			paramEnd += 2;
			for (int ii = 0; ii < 8 && paramEnd < string.length(); ++paramEnd, ++ii) {
				char c = string.charAt(paramEnd);
				if ('0' <= c && c <= '9'
				|| 'A' <= c && c <= 'F'
				|| 'a' <= c && c <= 'f') {
				} else {
					break;
				}
			}
		} else {
			for (; paramEnd < string.length(); ++paramEnd) {
				char c = string.charAt(paramEnd);
				if ('0' <= c && c <= '9') {
				} else {
					break;
				}
			}
		}
		if (paramEnd <= string.length()) {
			param = TF.strToInt(string.substring(stringIndex + 1, paramEnd));
		}
		stringIndex = paramEnd;
		return param;
	}
	public String getName() {
		return name;
	}

}
