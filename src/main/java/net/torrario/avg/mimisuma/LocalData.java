/*
 * Holds the state of one save slot: the running script position and its call stack, the current
 * message, voice and BGM, integer local flags, and seven image layers. Every nested class is
 * Serializable, and clone() depends on that by round-tripping the object through Java
 * serialization to build an independent deep copy. Script.initialize() and Flags.initialize()
 * reset their own parts in place and leave the other parts and the image layers unchanged.
 */
package net.torrario.avg.mimisuma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** セーブスロットごとのデータ（スクリプトの状態・ローカルフラグ・画像の状態） */
public class LocalData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 0:背景 1..6:CG */
	private static final int ImageCount = 7;

	String imeienc;
	public Script script;
	public Flags flags;
	public Image[] image;

	public LocalData(String imeienc, int localFlagSize) {
		this.imeienc = imeienc;
		script = new Script();
		flags = new Flags(localFlagSize);
		// Every slot is filled here, so callers can index image[0..6] without null checks.
		image = new Image[ImageCount];
		for (int i = 0; i < ImageCount; i++) {
			image[i] = new Image();
		}
	}

	/** 深いコピー */
	@Override
	public LocalData clone() {
		try {
			// The copy is made by writing this object to an in-memory byte stream and reading it
			// back, so nested objects and lists are duplicated rather than shared. A
			// non-serializable object reachable from any field would make the write fail.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			return (LocalData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			// Any serialization or class lookup failure is rethrown unchecked, so callers get
			// either a copy or a runtime exception.
			throw new IllegalStateException(e);
		}
	}

	/** スクリプトの状態 */
	public static class Script implements Serializable {
		private static final long serialVersionUID = 1L;

		private ScriptStatus status;
		private String message;
		private int messageMode;
		private String voice;
		private String bgm;
		private int bgmCount;
		private boolean autoSave;
		private String saveTitle;
		private List<ScriptStatus> stack;

		Script() {
			initialize();
		}

		/**
		 * Restores the start-of-script state. The stack is replaced by a new empty list, and the
		 * status by a fresh ScriptStatus whose name is null and counter is 0.
		 */
		public void initialize() {
			status = new ScriptStatus();
			message = "";
			messageMode = 0;
			voice = null;
			bgm = null;
			bgmCount = 0;
			autoSave = true;
			saveTitle = null;
			stack = new ArrayList<ScriptStatus>();
		}

		public ScriptStatus getStatus() { return status; }

		public String getMessage() { return message; }
		public void setMessage(String message) { this.message = message; }

		public int getMessageMode() { return messageMode; }
		public void setMessageMode(int mode) { messageMode = mode; }

		public String getVoice() { return voice; }
		public void setVoice(String voice) { this.voice = voice; }

		public String getBGM() { return bgm; }
		public int getBGMCount() { return bgmCount; }
		/**
		 * The file name and its count are set together so they cannot get out of step. Passing
		 * null clears the name but still stores the given count.
		 */
		public void setBGM(String file, int count) {
			bgm = file;
			bgmCount = count;
		}

		public boolean getAutoSave() { return autoSave; }
		public void setAutoSave(boolean flag) { autoSave = flag; }

		public String getSaveTitle() { return saveTitle; }
		public void setSaveTitle(String title) { saveTitle = title; }

		/**
		 * The stack is last-in first-out: pushStack appends to the end of the list and popStack
		 * removes from the end.
		 */
		public void pushStack(ScriptStatus data) {
			stack.add(data);
		}

		public ScriptStatus popStack() {
			// On an empty stack remove(-1) throws IndexOutOfBoundsException, so each pop needs an
			// earlier matching push.
			return stack.remove(stack.size() - 1);
		}
	}

	/** ローカルフラグ */
	public static class Flags implements Serializable {
		private static final long serialVersionUID = 1L;

		private int[] local;

		Flags(int size) {
			local = new int[size];
		}

		public void initialize() {
			// A new array of the same length clears every flag to 0 while keeping the size fixed
			// at construction.
			local = new int[local.length];
		}

		public int getLocalFlag(int i) {
			// Out-of-range indices read as 0 and are ignored on write, the same rule as
			// GlobalData.Flags.
			return (i >= 0 && i < local.length) ? local[i] : 0;
		}

		public void setLocalFlag(int i, int value) {
			if (i >= 0 && i < local.length) local[i] = value;
		}
	}

	/** 画像レイヤーの状態 */
	public static class Image implements Serializable {
		private static final long serialVersionUID = 1L;

		private String fileName;
		private int color;
		private boolean visible;
		private int x, y;
		/**
		 * A fresh layer starts with alpha 255 but with visible false, at (0,0), with a null file
		 * name.
		 */
		private int alpha = 255;
		private boolean center;
		private int priority;

		public String getFileName() { return fileName; }
		public void setFileName(String fileName) { this.fileName = fileName; }

		public int getColor() { return color; }
		public void setColor(int color) { this.color = color; }

		public boolean getVisible() { return visible; }
		public void setVisible(boolean visible) { this.visible = visible; }

		public int getX() { return x; }
		public int getY() { return y; }
		public void setX(int x) { this.x = x; }
		public void setY(int y) { this.y = y; }
		public void setXY(int x, int y) { this.x = x; this.y = y; }
		/**
		 * The add methods offset the current position; e.g. x=10 with addXY(5,-3) leaves x at 15
		 * and lowers y by 3.
		 */
		public void addX(int x) { this.x += x; }
		public void addY(int y) { this.y += y; }
		public void addXY(int x, int y) { this.x += x; this.y += y; }

		public int getAlpha() { return alpha; }
		public void setAlpha(int alpha) { this.alpha = alpha; }

		public boolean getCenter() { return center; }
		public void setCenter(boolean center) { this.center = center; }

		public int getPriority() { return priority; }
		public void setPriority(int priority) { this.priority = priority; }
	}
}
