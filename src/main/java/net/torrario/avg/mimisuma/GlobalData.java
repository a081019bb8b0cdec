/*
 * Holds the data shared by every save slot: the settings in Environment, the flag arrays in Flags,
 * and the imeienc string given at construction. Because all three classes are Serializable, the
 * whole object, with both nested instances, can be written and read as one unit. Flag array sizes
 * come from the constructor arguments and never grow afterwards. Every Flags accessor runs the
 * index through the shared in() check instead of letting the array throw.
 */
package net.torrario.avg.mimisuma;

import java.io.Serializable;

/** 全セーブデータ共通のデータ（環境設定と各種フラグ） */
public class GlobalData implements Serializable {
	private static final long serialVersionUID = 1L;

	String imeienc;
	public Environment environment;
	public Flags flags;

	/**
	 * Each size becomes the length of the matching flag array. Zero gives an array where every
	 * read returns the default, and a negative size makes array creation throw
	 * NegativeArraySizeException.
	 */
	public GlobalData(String imeienc, int globalFlagSize, int selectFlagSize, int albumFlagSize,
			int memoryFlagSize, int kidokuFlagSize, int titleMenuFlagSize) {
		this.imeienc = imeienc;
		environment = new Environment();
		flags = new Flags(globalFlagSize, selectFlagSize, albumFlagSize, memoryFlagSize, kidokuFlagSize, titleMenuFlagSize);
	}

	/** 環境設定 */
	public static class Environment implements Serializable {
		private static final long serialVersionUID = 1L;

		private int messageSpeed = 1;	// 0..2
		private int autoSpeed = 1;		// 0..2
		private boolean skipMode = false;	// true:既読以外もスキップ
		private boolean effectMode = true;
		private boolean vibrationMode = false;
		/**
		 * Volumes are stored exactly as given, and the setters do not clamp them to the 0..100
		 * range noted here.
		 */
		private int bgmVolume = 50;		// 0..100
		private int seVolume = 50;
		private int voiceVolume = 50;
		private boolean voiceMode = true;
		private int storeMode = 0;		// 1:ストアアプリ
		private int downloadedFiles = 0;	// 0:なし 1:体験版 2:製品版

		public int getMessageSpeed() { return messageSpeed; }
		public void setMessageSpeed(int speed) { messageSpeed = speed; }
		/**
		 * Cycles 0→1→2→0; from 2, (2+1)%3 gives 0. Values set outside 0..2 are not clamped by
		 * setMessageSpeed, but one increment brings them back into range, e.g. 5 becomes (5+1)%3 =
		 * 0.
		 */
		public void incMessageSpeed() { messageSpeed = (messageSpeed + 1) % 3; }

		public int getAutoSpeed() { return autoSpeed; }
		public void setAutoSpeed(int speed) { autoSpeed = speed; }
		/**
		 * Same three-step cycle as incMessageSpeed.
		 */
		public void incAutoSpeed() { autoSpeed = (autoSpeed + 1) % 3; }

		public boolean getSkipMode() { return skipMode; }
		public void setSkipMode(boolean mode) { skipMode = mode; }

		public boolean getEffectMode() { return effectMode; }
		public void setEffectMode(boolean mode) { effectMode = mode; }

		public boolean getVibrationMode() { return vibrationMode; }
		public void setVibrationMode(boolean mode) { vibrationMode = mode; }

		public int getBGMVolume() { return bgmVolume; }
		public void setBGMVolume(int volume) { bgmVolume = volume; }

		public int getSEVolume() { return seVolume; }
		public void setSEVolume(int volume) { seVolume = volume; }

		public int getVoiceVolume() { return voiceVolume; }
		public void setVoiceVolume(int volume) { voiceVolume = volume; }

		public boolean getVoiceMode() { return voiceMode; }
		public void setVoiceMode(boolean mode) { voiceMode = mode; }

		public int getStoreMode() { return storeMode; }
		public void setStoreMode(int mode) { storeMode = mode; }

		public int getDownloadedFiles() { return downloadedFiles; }
		public void setDownloadedFiles(int status) { downloadedFiles = status; }
	}

	/** 各種フラグ（範囲外の読み出しは 0/false、書き込みは無視） */
	public static class Flags implements Serializable {
		private static final long serialVersionUID = 1L;

		private int[] global;
		private int[] select;
		private boolean[] album;
		private boolean[] memory;
		private boolean[] kidoku;
		private boolean[] titleMenu;

		Flags(int globalSize, int selectSize, int albumSize, int memorySize, int kidokuSize, int titleMenuSize) {
			global = new int[globalSize];
			select = new int[selectSize];
			album = new boolean[albumSize];
			memory = new boolean[memorySize];
			kidoku = new boolean[kidokuSize];
			titleMenu = new boolean[titleMenuSize];
		}

		/**
		 * True only for 0 <= index < size, so negative indices and indices at or past the length
		 * are rejected without an exception.
		 */
		private static boolean in(int index, int size) {
			return index >= 0 && index < size;
		}

		/**
		 * Out-of-range reads return 0 and out-of-range writes are dropped silently, so a caller
		 * cannot tell a missing slot from a zero flag.
		 */
		public int getGlobalFlag(int i) { return in(i, global.length) ? global[i] : 0; }
		public void setGlobalFlag(int i, int value) { if (in(i, global.length)) global[i] = value; }

		public int getSelectFlag(int i) { return in(i, select.length) ? select[i] : 0; }
		/**
		 * addSelectFlag below ORs 1 << bit into the stored value; e.g. slot 2 holding 0b001 with
		 * bit 2 becomes 0b101. Java masks the shift count to 0..31, so bit 32 sets bit 0 again.
		 */
		public void setSelectFlag(int i, int value) { if (in(i, select.length)) select[i] = value; }
		/** 選択肢 no で選ばれた項目 bit を記録する */
		public void addSelectFlag(int no, int bit) { setSelectFlag(no, getSelectFlag(no) | (1 << bit)); }

		/**
		 * The && evaluates the array access only after the bounds check passes, so an out-of-range
		 * index yields false.
		 */
		public boolean getAlbumFlag(int i) { return in(i, album.length) && album[i]; }
		public void setAlbumFlag(int i, boolean flag) { if (in(i, album.length)) album[i] = flag; }

		public boolean getMemoryFlag(int i) { return in(i, memory.length) && memory[i]; }
		public void setMemoryFlag(int i, boolean flag) { if (in(i, memory.length)) memory[i] = flag; }

		public boolean getKidokuFlag(int i) { return in(i, kidoku.length) && kidoku[i]; }
		public void setKidokuFlag(int i, boolean flag) { if (in(i, kidoku.length)) kidoku[i] = flag; }

		public boolean getTitleMenuFlag(int i) { return in(i, titleMenu.length) && titleMenu[i]; }
		public void setTitleMenuFlag(int i, boolean flag) { if (in(i, titleMenu.length)) titleMenu[i] = flag; }
	}
}
