/*
 * Runs a line-based game script: loadScript fetches a file's lines through avg.tstorage, and tick
 * repeatedly calls analysis to classify the line at scriptCounter as blank, comment, '#' command
 * or message text, then dispatches each command to the canvas, media player, message window,
 * save/load and flag stores owned by the Avg context. Inside a file, control moves scriptCounter
 * through labels and if/else/endif blocks, while next, call and return swap files, with call and
 * return sharing a stack kept in avg.localdata.script. Conditions and numeric arguments go through
 * a small evaluator that splits an expression string into a tree at its lowest-priority operator,
 * flattens the tree onto one stack and evaluates it onto a second stack. Flag words map by their
 * first letter to global, title-menu or local flags or to computed values.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the lines and read position of one script at a time; the Avg given to the constructor owns
 * every subsystem the commands drive, so one instance is tied to that activity.
 */
public class TScript {

	/**
	 * Returned by isLoading; a successful loadScript sets it back to false.
	 */
	private boolean		scriptLoadingFlag;
	private static final String InitialScriptFileName = "initial";
	public static final String BGMPath = "bgm/";
	private static final String BGPath = "bg/";
	/**
	 * Not final because the constructor switches it, and CGExt, to ".img" when
	 * settings.fileExtIsImg is true.
	 */
	private String BGExt = ".jpg";
	private static final String EVPath = "ev/";
	/**
	 * Same directory as SEPath; the voice command builds its file name from SEPath and SEExt.
	 */
	public static final String VoicePath = "se/";
	
	private static final String CGPath = "cg/";
	private String CGExt = ".png";
	private static final String SEPath = "se/";

	public static final String BGMExt = ".snd";
	public static final String VoiceExt = ".snd";
	
	private static final String ScriptPath = "script/";
	private static final String ScriptExt = ".src";

	private static final String SEExt = ".snd";

	/**
	 * Absolute deadline in milliseconds from System.currentTimeMillis, set by the wait and wait2
	 * commands just before the phase changes to a wait phase.
	 */
	public long scriptWaitTimer;
	private Avg avg;
	private String				loadFileName;
	private int					loadErrorCounter;

	/**
	 * Lines of the current file; scriptCounter is the index of the next line analysis will read,
	 * so tick stops once it reaches size().
	 */
	private List<String>		scriptSource;
	private int					scriptCounter;
	/**
	 * Tokens of the last '#' line, lower-cased, with the command name at index 0 and its arguments
	 * after it.
	 */
	private String[]			scriptCommand;
	/**
	 * Text lines gathered by analysis for the current message, joined with '\n' by tick.
	 */
	private List<String>	scriptmessage = new ArrayList<String>();
	/**
	 * Index of the line being executed, taken before analysis advances scriptCounter; commands
	 * store it as the save counter so a load resumes at that command rather than after it.
	 */
	private int					scriptCounterSave;
	/**
	 * Index 0 stands for the background and index n+1 for CG layer n; a flag set by "move ...
	 * wait" keeps tick from reading further while avg.tcanvas.isMove reports that layer still
	 * moving.
	 */
	private boolean[]			moveWait = new boolean[7];

	/**
	 * Set when a message block meets its '*' terminator; "*+" selects Continue, which keeps novel
	 * mode from adding a trailing newline after the text.
	 */
	private int					messageEndCode;
	private static final int	MessageEndCodeNormal = 0;
	private static final int	MessageEndCodeContinue = 1;

	/**
	 * Expression tree nodes pushed in root, right, left order; popping them yields the operands
	 * before their operator, which checkExpression and getExpression evaluate onto stackPolish.
	 */
	private String[]			stackTree = new String[64];
	/**
	 * Operand values for that evaluation; both pointers are reset to 0 at the start of each
	 * expression.
	 */
	private int[]				stackPolish = new int[64];
	private int					stackTreePointer;
	private int					stackPolishPointer;

	/**
	 * Set by the setselect command; names the record whose bits addSelectFlag updates and
	 * setSelectMenu reads in memory mode.
	 */
	public int					selectNo;
	/**
	 * Line index just after each '*' line in the file, in file order; position i pairs with global
	 * kidoku flag kidokuOffset + i.
	 */
	private int[]				kidokuPointerList;
	/**
	 * Parsed from a "#kidoku N" line by initializeKidoku, or -1 when the file has none, which
	 * turns kidoku tracking off.
	 */
	private int					kidokuOffset;

	/**
	 * One visible choice: index is its position in the full choice list and serves as its bit
	 * number, label is the jump target, and caption is the text line shown for it.
	 */
	class Select {
		public byte			index;
		public String	label;
		public String	caption;
		public boolean enabled;
	}
	private Select[]			select;

	/**
	 * Line types returned by analysis: ScNone for blank or empty text, ScComment for ';' or '.',
	 * SCommand for '#', and the two message types for text ended by '*' or '+'.
	 */
	private static final int	SCommand = 2;
	private static final int	ScComment = 1;
	private static final int	ScMessage = 3;
	private static final int	ScMessageNoWait = 4;
	private static final int	ScNone = 0;
	private static final int	StackSize = 64;

	private static final int	SaveTitleLength = 18;

	/**
	 * Parallel to ColorValueTable; a name at index i maps to the opaque ARGB value at the same
	 * index, so "red" at index 4 gives 0xffff0000.
	 */
	private static final String[]	ColorNameTable = {
		"black",	"blue",	"gray",	"green",	"red",	"white",	"yellow",	"purple",	"aqua"};
	private static final int[]		ColorValueTable = {
		0xff000000, 0xff0000ff, 0xff808080, 0xff00ff00, 0xffff0000, 0xffffffff, 0xffffff00, 0xffff00ff, 0xff00ffff};

	/**
	 * Parallel to WipeValueTable; the matching value is passed to the canvas wipe call, and values
	 * 23 to 26 are the four scroll entries that accept a pitch.
	 */
	private static final String[]	WipeNameTable = {
		"flash",	"fade",	"htblind",		"hbblind",	"vlblind",	"vrblind",
		"ttob",		"btot",	"ltor",			"rtol",		"hin",		"hout",
		"vin",		"vout",	"hshutter",		"vshutter",	"boxin",	"boxout",
		"rrotate",	"lrotate",
		"scrollup",	"scrolldown",	"scrollleft",	"scrollright",
		"shake",	"shakev",		"shakeh",		"shake2",	"shakev2",	"shakeh2"};
	private static final int[]		WipeValueTable = {
		1,	2,	5,	6,	7,	8,
		9,	10,	11,	12,	13,	14,
		15,	16,	17,	18,	19,	20,
		21,	22,
		23,	24,	25,	26,
		29,	30,	31,	32,	33,	34};

	/**
	 * Flag kinds chosen by analysisFlag from the first letter of a flag word; FlagTypeValue
	 * carries its value in the index field instead of naming storage.
	 */
	private static final int	FlagTypeGlobal = 0;
	private static final int	FlagTypeTitleMenu = 1;
	private static final int	FlagTypeLocal = 2;
	private static final int	FlagTypeLocal2 = 3;
	private static final int	FlagTypeValue = 4;

	/**
	 * Milliseconds handed to Vibrator.vibrate when a selection or map screen starts.
	 */
	private static final int	VibrateCount = 500;

	/**
	 * The context must be the Avg activity, since it is cast and kept as the hub for every other
	 * subsystem.
	 */
	public TScript (Context context) {
		this.avg = (Avg)context;
		if (true == ((Avg)context).settings.fileExtIsImg) {
			BGExt = ".img";
			CGExt = ".img";
		}
	}

	private void initialize() {
	}

	/**
	 * A name that already starts with "script/" is used as given, otherwise it is wrapped, so
	 * "chap1" becomes "script/chap1.src". The status name is written before the load, so on
	 * failure it has already changed and callers such as nextScript put the old one back; the
	 * previous source stays in place and a toast names the missing path.
	 */
	public boolean loadScript(String scriptName) {
		boolean		ret = false;
		String url = scriptName.startsWith(ScriptPath) ? scriptName : ScriptPath + scriptName + ScriptExt;
		avg.localdata.script.getStatus().setName(url);
		// A null result means the file could not be read; nothing in this object changes in that
		// case apart from the status name.
		List<String> data = avg.tstorage.loadScript(url);
		
		if (null != data) {
			this.scriptSource = data;
			this.scriptCounter = 0;
			this.scriptLoadingFlag = false;
			// Kidoku pointers are rebuilt for every file because they hold line indexes of this
			// file only.
			this.initializeKidoku();
			// Move waits from the previous file are dropped so a new file does not stall on an
			// earlier layer.
			for (int i = 0; i < this.moveWait.length; i++) {
				this.moveWait[i] = false;
			}
			ret = true;
		}else{
			Toast.makeText(avg, "file not found:" + url, Toast.LENGTH_SHORT).show();
		}
		return ret;
	}
	public void loadInitialScript() {
		// Resolves to "script/initial.src"; the success flag from loadScript is ignored here.
		this.loadScript(this.InitialScriptFileName);
	}
	public boolean isLoading() {
		return this.scriptLoadingFlag;
	}
	/**
	 * Sets the next line analysis will read; tick returns at once when it is at or past the end of
	 * the source.
	 */
	public void setScriptCounter(int num) {
		this.scriptCounter = num;
	}
	public int getScriptCounter() {
		return this.scriptCounter;
	}
	/**
	 * Returns 0 when no script has been loaded yet.
	 */
	public int getScriptSourceSize(){
		return (null != this.scriptSource)?this.scriptSource.size():0;
		
	}

	/**
	 * Classifies the line at scriptCounter and moves scriptCounter past everything it consumed,
	 * filling scriptCommand for commands and scriptmessage for text.
	 */
	private int analysis() {
		int type = ScComment;
		int j;
		int i = 0;
		int l;
		l = this.scriptSource.get(this.scriptCounter).length();
		char ch = 0;
		for (i = 0; i < l; i++) {
			ch = this.scriptSource.get(this.scriptCounter).charAt(i);
			if ((ch != ' ') && (ch != '\t')) {
				break;
			}
		}
		// i equal to the length means the line is empty or holds only spaces and tabs.
		if (i == l) {
			type = ScNone;
			this.scriptCounter++;
		} else if ((';' == ch) || ('.' == ch)) {
			this.scriptCounter++;
		} else if ('#' == ch) {
			// Tokens are split on spaces only, so a tab stays inside a token.
			type = SCommand;
			boolean flag = false;
			this.scriptCommand = null;
			System.gc();
			// First pass counts tokens: num starts at 1 and grows each time a non-space follows a
			// run of spaces, so "#bg room 10 20" gives 4 and trailing spaces add nothing.
			int num = 1;
			for (j = i + 1; j < this.scriptSource.get(this.scriptCounter).length(); j++) {
				if (flag) {
					if (' ' != this.scriptSource.get(this.scriptCounter).charAt(j)) {
						num++;
						flag = false;
					}
				} else if (' ' == this.scriptSource.get(this.scriptCounter).charAt(j)) {
					flag = true;
				}
			}
			// Second pass stores a token each time a space ends it; j marks where the current
			// token began.
			this.scriptCommand = new String[num];
			flag = false;
			j = i + 1;
			int k = 0;
			for (i = i + 1; i < this.scriptSource.get(this.scriptCounter).length(); i++) {
				if (flag) {
					if (' ' != this.scriptSource.get(this.scriptCounter).charAt(i)) {
						flag = false;
						j = i;
					}
				} else if (' ' == this.scriptSource.get(this.scriptCounter).charAt(i)) {
					this.scriptCommand[k++] = this.scriptSource.get(this.scriptCounter).substring(j, i).toLowerCase();
					flag = true;
				}
			}
			// flag still false means the line did not end in a space, so the last token has not
			// been stored yet.
			if (!flag) {
				this.scriptCommand[k++] = this.scriptSource.get(this.scriptCounter).substring(j, this.scriptSource.get(this.scriptCounter).length()).toLowerCase();
			}
			this.scriptCounter++;
		} else {
			// Text block: lines are collected until a blank line, a '*' or '+' terminator, or the
			// window line limit in window mode.
			type = ScMessage;
			this.scriptmessage.clear();
			int lineCountMax = avg.tMessage.meswin.getWindowLineCount();
			// novel mode (1) reads on until a terminator line
			for (int lineCount = 0; avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel || lineCount < lineCountMax; ) {
				String line = this.scriptSource.get(this.scriptCounter);
				l = line.length();
				j = TF.skipSpace(line, 0);
				// A blank line ends the block; scriptCounter still points at it and the increment
				// after the loop skips it.
				if (j == l) {
					break;
				}
				if ('*' == this.scriptSource.get(this.scriptCounter).charAt(j)) {
					this.messageEndCode = MessageEndCodeNormal;
					// A bare '*' at the end of the line has no next character; the caught
					// exception leaves the end code at Normal.
					try {
						if ('+' == this.scriptSource.get(this.scriptCounter).charAt(j + 1)) {
							this.messageEndCode = MessageEndCodeContinue;
						}
					} catch (StringIndexOutOfBoundsException e) {
					}
					break;
				}
				// A '+' terminator turns the block into a message that tick starts without a key
				// wait.
				if ('+' == this.scriptSource.get(this.scriptCounter).charAt(j)) {
					type = ScMessageNoWait;
					break;
				}
				// a leading speaker name line does not count toward the window lines
				if (0 == lineCount && 0x3010 == this.scriptSource.get(this.scriptCounter).charAt(j)) {
					this.scriptmessage.add(this.scriptSource.get(this.scriptCounter++).substring(j, l));
					continue;
				}
				this.scriptmessage.add(this.scriptSource.get(this.scriptCounter++).substring(j, l));
				lineCount++;
			}
			// Steps past the terminator line; when the window line limit ended the loop instead,
			// the line after the last text line is skipped here whatever it holds.
			this.scriptCounter++;
			// A block with no text, for example a '*' straight after other lines, is reported as
			// ScNone so tick moves on.
			if (0 == this.scriptmessage.size()) {
				type = ScNone;
			}
		}
		return type;
	}

	/**
	 * Executes lines until one needs the player or time: it returns when the source is used up,
	 * while a waited-on layer is moving, after posting a message, or when a command ends the loop
	 * with break or return.
	 */
	public void tick() {
		if (this.scriptCounter >= this.scriptSource.size()) {
			return;
		}
		// The first flagged layer that is still moving ends the tick; flags of layers that have
		// stopped are cleared on the way.
		for (int i = 0; i < this.moveWait.length; i++) {
			if (this.moveWait[i] && avg.tcanvas.isMove(i)) {
				return;
			}
			this.moveWait[i] = false;
		}
		do {
			// Recorded before analysis so commands can save the position of their own line.
			this.scriptCounterSave = this.scriptCounter;
			int type = this.analysis();
			if (type == SCommand) {
				// With adultMode false, "bga" is handled exactly like "bg"; with adultMode true it
				// falls through to the "bga" branch below instead.
				if (("bg".equals(this.scriptCommand[0])) || (("bga".equals(this.scriptCommand[0])) && (!avg.settings.adultMode))) {
					String filename = null;
					// The directory depends on settings.packDataType; with the default type, "#bg
					// room" loads "bg/room.jpg", or "bg/room.img" when fileExtIsImg is set. Two
					// other types pick "bg/", "ev/" or "cg/" from the first two letters of the
					// name.
					if (avg.settings.packDataType == Avg.Settings.PackDataTypeDefault) {
						filename = BGPath + this.scriptCommand[1] + this.BGExt;
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeTrokiss) {
						filename = this.BGPath + this.scriptCommand[1] + this.BGExt;
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeBloodyRondo) {
						if ("bg".equals(this.scriptCommand[1].substring(0, 2))) {
							filename = this.BGPath + this.scriptCommand[1] + this.BGExt;
						} else if ("ev".equals(this.scriptCommand[1].substring(0, 2))) {
							filename = this.EVPath + this.scriptCommand[1] + this.BGExt;
						} else {
							filename = this.CGPath + this.scriptCommand[1] + this.CGExt;
						}
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeKimihagu) {
						if ("ea".equals(this.scriptCommand[1].substring(0, 2))
							|| "eb".equals(this.scriptCommand[1].substring(0, 2))
							|| "ec".equals(this.scriptCommand[1].substring(0, 2))
							|| "ed".equals(this.scriptCommand[1].substring(0, 2))
							|| "ee".equals(this.scriptCommand[1].substring(0, 2))) {
							filename = this.EVPath + this.scriptCommand[1] + this.BGExt;
						} else {
							filename = this.BGPath + this.scriptCommand[1] + this.BGExt;
						}
					}
					avg.tcanvas.loadBGImage(filename);
					// An index of -1 means the image is not in the album; otherwise its album flag
					// is set in global data.
					int index = avg.albumdata.getAlbumGlobalIndex(this.scriptCommand[1]);
					if (index != -1) {
						avg.globaldata.flags.setAlbumFlag(index, true);
					}
					// A position is applied only when both x and y are given as tokens 2 and 3.
					if (this.scriptCommand.length >= 4) {
						avg.tcanvas.setBGPos(TF.strToInt(this.scriptCommand[2]), TF.strToInt(this.scriptCommand[3]));
					}
				} else if (("bga".equals(this.scriptCommand[0]))) {
					// Reached for "bga" when adultMode is true; the background is replaced with
					// the color value 0x00000000.
					avg.tcanvas.loadBGColor(0x00000000);
				} else if (("bgc".equals(this.scriptCommand[0]))) {
					// A known name is looked up in the color table; when the loop runs to the end
					// without a match, the token is parsed as a number instead.
					int i = 0;
					for (i = 0; i < this.ColorNameTable.length; i++) {
						if (this.scriptCommand[1].equals(this.ColorNameTable[i])) {
							avg.tcanvas.loadBGColor(this.ColorValueTable[i]);
							break;
						}
					}
					if (i >= this.ColorNameTable.length) {
						avg.tcanvas.loadBGColor(TF.strToInt(this.scriptCommand[1]));
					}
				} else if (("bgpos".equals(this.scriptCommand[0]))) {
					avg.tcanvas.setBGPos(TF.strToInt(this.scriptCommand[1]), TF.strToInt(this.scriptCommand[2]));
				} else if (("bgposadd".equals(this.scriptCommand[0]))) {
					avg.tcanvas.addBGPos(TF.strToInt(this.scriptCommand[1]), TF.strToInt(this.scriptCommand[2]));
				} else if (("cg".equals(this.scriptCommand[0])) || (("cga".equals(this.scriptCommand[0])) && (!avg.settings.adultMode))) {
					String filename = null;
					if (avg.settings.packDataType == Avg.Settings.PackDataTypeDefault) {
						filename = CGPath + this.scriptCommand[2] + this.CGExt;
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeTrokiss) {
						// For this pack type the folder is the first letter of the name plus "x/",
						// so "a01" loads "ax/a01.png".
						filename = this.scriptCommand[2].substring(0, 1) + "x/" + this.scriptCommand[2] + this.CGExt;
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeBloodyRondo) {
						if ("bg".equals(this.scriptCommand[2].substring(0, 2))) {
							filename = BGPath + this.scriptCommand[2] + this.BGExt;
						} else if ("ev".equals(this.scriptCommand[2].substring(0, 2))) {
							filename = this.EVPath + this.scriptCommand[2] + this.BGExt;
						} else {
							filename = this.CGPath + this.scriptCommand[2] + this.CGExt;
						}
					} else if (avg.settings.packDataType == Avg.Settings.PackDataTypeKimihagu) {
						filename = CGPath + this.scriptCommand[2] + this.CGExt;
					}
					avg.tHttp.clearErrorStatus();
					int num = TF.strToInt(this.scriptCommand[1]);
					avg.tcanvas.loadCGImage(num, filename);
					int albumIndex = avg.albumdata.getAlbumGlobalIndex(this.scriptCommand[2]);
					if (albumIndex != -1) {
						avg.globaldata.flags.setAlbumFlag(albumIndex, true);
					}
					if (this.scriptCommand.length < 5) {
						avg.tcanvas.setCGPos(num, 0, 0);
					} else {
						avg.tcanvas.setCGPos(num, this.getExpression(this.scriptCommand[3]), this.getExpression(this.scriptCommand[4]));
					}
				} else if (("clearcg".equals(this.scriptCommand[0]))) {
					// "all" removes every CG layer; any other argument is parsed as a single layer
					// number.
					if ("all".equals(this.scriptCommand[1])) {
						avg.tcanvas.destroyCGImage();
					} else {
						avg.tcanvas.destroyCGImage(TF.strToInt(this.scriptCommand[1]));
					}
				} else if (("cgpos".equals(this.scriptCommand[0]))) {
					avg.tcanvas.setCGPos(TF.strToInt(this.scriptCommand[1]), TF.strToInt(this.scriptCommand[2]), TF.strToInt(this.scriptCommand[3]));
				} else if (("cgposadd".equals(this.scriptCommand[0]))) {
					avg.tcanvas.addCGPos(TF.strToInt(this.scriptCommand[1]), TF.strToInt(this.scriptCommand[2]), TF.strToInt(this.scriptCommand[3]));
				} else if (("cgpriority".equals(this.scriptCommand[0]))) {
					// Each digit is a layer number and its position in the string is its priority,
					// so "#cgpriority 210" gives layer 2 priority 0, layer 1 priority 1 and layer
					// 0 priority 2.
					for (int i = 0; i < this.scriptCommand[1].length(); i++) {
						avg.tcanvas.setCGPriority(this.scriptCommand[1].charAt(i) - '0', i);
					}
				} else if (("move".equals(this.scriptCommand[0]))) {
					// "move bg wait" only sets the wait flag; "move bg x y [ms]" starts a move
					// lasting 1000 ms unless a time is given. Both return, so the following lines
					// are read on a later tick.
					if ("bg".equals(this.scriptCommand[1])) {
						if ("wait".equals(this.scriptCommand[2])) {
							this.moveWait[0] = true;
							return;
						}
						int time = 1000;
						if (this.scriptCommand.length >= 5) {
							time = TF.strToInt(this.scriptCommand[4]);
						}
						avg.tcanvas.setBGMove(TF.strToInt(this.scriptCommand[2]), TF.strToInt(this.scriptCommand[3]), time);
						return;
					} else if ("cg".equals(this.scriptCommand[1])) {
						// For CG layers the layer number is token 2, its wait flag sits at index
						// num + 1, and the optional time moves to token 5.
						int num = TF.strToInt(this.scriptCommand[2]);
						if ("wait".equals(this.scriptCommand[3])) {
							this.moveWait[num + 1] = true;
							return;
						}
						int time = 1000;
						if (this.scriptCommand.length >= 6) {
							time = TF.strToInt(this.scriptCommand[5]);
						}
						avg.tcanvas.setCGMove(num, TF.strToInt(this.scriptCommand[3]), TF.strToInt(this.scriptCommand[4]), time);
						return;
					}
				} else if (("wipe".equals(this.scriptCommand[0])) || ("wipe2".equals(this.scriptCommand[0]))) {
					// "wipe" and "wipe2" share the name table but call different canvas methods.
					int i = 0;
					for (i = 0; i < this.WipeNameTable.length; i++) {
						if (this.scriptCommand[1].equals(this.WipeNameTable[i])) {
							if (("wipe".equals(this.scriptCommand[0]))) {
								avg.tcanvas.setWipe(this.WipeValueTable[i], null, 0);
							} else {
								avg.tcanvas.setWipe2(this.WipeValueTable[i], null, 0);
							}
							// scroll wipes take an optional pitch
							if ((this.WipeValueTable[i] == 23)
								||(this.WipeValueTable[i] == 24)
								||(this.WipeValueTable[i] == 25)
								||(this.WipeValueTable[i] == 26)) {
								// The pitch defaults to 1 when the command has no third token.
								int pitch = 1;
								if (this.scriptCommand.length >= 3) {
									pitch = TF.strToInt(this.scriptCommand[2]);
								}
								avg.tcanvas.setScrollPitch(pitch);
							}
							return;
						}
					}
					// a name outside the table is passed on as the wipe source
					avg.tcanvas.setWipe(27, this.scriptCommand[1], 0);
					return;
				} else if (("bgm".equals(this.scriptCommand[0]))) {
					// "stop" halts channel 0 and clears the stored BGM; otherwise the number is
					// padded to two digits, so "#bgm 3" plays "bgm/bgm03.snd", with token 2 as the
					// play count argument, default 0, stored alongside the name.
					if ("stop".equals(this.scriptCommand[1])) {
						avg.tmediaplayer.stop(0, true);
						avg.localdata.script.setBGM(null, 0);
					} else {
						int num = 0;
						if (this.scriptCommand.length >= 3) {
							num = TF.strToInt(this.scriptCommand[2]);
						}
						String name = String.format("bgm%02d", TF.strToInt(this.scriptCommand[1]));
						String filename = BGMPath + name + BGMExt;
						avg.tmediaplayer.play(0, filename, false, num);
						avg.localdata.script.setBGM(filename, num);
					}
				} else if (("se".equals(this.scriptCommand[0]))) {
					// Sound effects use channel 1; "wait" hands over to avg.startSEWait and leaves
					// the tick, and the play count argument defaults to 1.
					if ("stop".equals(this.scriptCommand[1])) {
						avg.tmediaplayer.stop(1, true);
					} else if ("wait".equals(this.scriptCommand[1])) {
						avg.startSEWait();
						return;
					} else {
						int num = 1;
						if (this.scriptCommand.length >= 3) {
							num = TF.strToInt(this.scriptCommand[2]);
						}
						String filename = SEPath + this.scriptCommand[1] + SEExt;
						avg.tmediaplayer.play(1, filename, false, num);
					}
				} else if (("voice".equals(this.scriptCommand[0]))) {
					// The voice name is recorded even when it is not played, so the log entry for
					// the next message carries it.
					avg.localdata.script.setVoice(this.scriptCommand[1]);
					// Played on channel 5 only when voice volume is above 0, voice mode is on and
					// skipping is off.
					if (avg.globaldata.environment.getVoiceVolume() > 0 && avg.globaldata.environment.getVoiceMode() && !avg.isSkip()) {
						String filename = SEPath + this.scriptCommand[1] + SEExt;
						avg.tmediaplayer.play(5, filename, false, 1);
					}
				} else if (("if".equals(this.scriptCommand[0]))) {
					// With a target token, a true condition jumps to that label or file and a
					// false one falls through. Without one it is a block: false moves past the
					// matching #else or #endif, and true runs the block until #else sends control
					// past #endif.
					if (this.checkExpression(this.scriptCommand[1])) {
						if (this.scriptCommand.length >= 3) {
							// A false return means a file load failed and the counter was stepped
							// back, so the tick ends and the command is retried on the next one.
							if (!this.gotoLabelorFile(this.scriptCommand[2])) {
								return;
							}
						}
					} else {
						if (this.scriptCommand.length < 3) {
							this.scriptCounter = this.gotoElse(this.scriptCounter);
						}
					}
				} else if (("else".equals(this.scriptCommand[0]))) {
					// Only reached by running off the end of a true block, so control jumps to the
					// line after the matching #endif.
					this.scriptCounter = this.gotoEndif(this.scriptCounter);
				} else if (("endif".equals(this.scriptCommand[0]))) {
				} else if (("goto".equals(this.scriptCommand[0]))) {
					if (!this.gotoLabelorFile(this.scriptCommand[1])) {
						break;
					}
				} else if (("next".equals(this.scriptCommand[0]))) {
					// The save counter points at this command and save(0) runs before the file
					// changes; next2 does the same without the save call.
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					avg.tSaveLoad.save(0);
					if (!this.nextScript(this.scriptCommand[1])) {
						break;
					}
				} else if ("next2".equals(this.scriptCommand[0])) {
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					if (!this.nextScript(this.scriptCommand[1])) {
						break;
					}
				} else if (("call".equals(this.scriptCommand[0]))) {
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					avg.tSaveLoad.save(0);
					// "file:label" loads the file and then jumps to the label inside it; the
					// result of that jump is not checked.
					String[] part = this.scriptCommand[1].split(":");
					if (!this.callScript(part[0])) {
						break;
					}
					if (part.length >= 2) {
						this.gotoLabelorFile(part[1]);
					}
				} else if ("call2".equals(this.scriptCommand[0])) {
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					String[] part = this.scriptCommand[1].split(":");
					if (!this.callScript(part[0])) {
						break;
					}
					if (part.length >= 2) {
						this.gotoLabelorFile(part[1]);
					}
				} else if (("return".equals(this.scriptCommand[0]))) {
					// Pops the call stack and resumes the calling file; return2 skips the save
					// call.
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					avg.tSaveLoad.save(0);
					if (!this.returnScript()) {
						break;
					}
				} else if ("return2".equals(this.scriptCommand[0])) {
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					if (!this.returnScript()) {
						break;
					}
				} else if (("select".equals(this.scriptCommand[0]))) {
					// Outside debug mode, skip and auto are turned off so the choice waits for the
					// player.
					if (!avg.debugFlag) {
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tcanvas.setIconMode(0);
					}
					this.vibrate(VibrateCount);
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					avg.tSaveLoad.save(0);
					// Passing -1 for both masks sets every bit, so all choices are shown and
					// enabled; labels start at token 1 and the caption lines follow this command
					// line. If nothing is shown, execution carries on after the captions.
					if (this.setSelectMenu(this.scriptCommand.length - 1, -1, -1, 1)) {
						avg.tSelect.makeSelect(this.select);
						avg.setPhase(TStatus.PSelectTick);
						break;
					}
				} 
				else if (("fselect".equals(this.scriptCommand[0]))) {
					if (!avg.debugFlag) {
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tcanvas.setIconMode(0);
					}
					this.vibrate(VibrateCount);
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					avg.tSaveLoad.save(0);
					// Tokens 1 and 2 are flag words giving the visibility and enable bit masks,
					// and labels start at token 3; "#fselect f1 f2 a b c" with local flag 1 equal
					// to 5 shows only a and c.
					if (this.setSelectMenu(this.scriptCommand.length - 3, this.getFlag(this.analysisFlag(this.scriptCommand[1])),
						this.getFlag(this.analysisFlag(this.scriptCommand[2])), 3)) {
						avg.tSelect.makeSelect(this.select);
						avg.setPhase(TStatus.PSelectTick);
						break;
					}
				} else if (("setselect".equals(this.scriptCommand[0]))) {
					// Must run before a select or fselect whose choices are recorded under this
					// number.
					this.selectNo = TF.strToInt(this.scriptCommand[1]);
				} else if (("map".equals(this.scriptCommand[0]))) {
					if ("clean".equals(this.scriptCommand[1])) {
						avg.setSkipFlag(false);
						avg.setAutoFlag(false);
						avg.tcanvas.setIconMode(0);
						avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
						avg.tSaveLoad.save(0);
						avg.tGeneralMap.initialize();
						System.gc();
					} else if ("bg".equals(this.scriptCommand[1])) {
						avg.tGeneralMap.setBG(BGPath + this.scriptCommand[2] + this.BGExt);
					} else if ("set".equals(this.scriptCommand[1])) {
						// Token 6 is a condition; the item is added only when it is true, and
						// token 7 is optional.
						if (this.checkExpression(this.scriptCommand[6])) {
							avg.tGeneralMap.setItem(
								TF.strToInt(this.scriptCommand[2]),
								this.scriptCommand[3], 
								TF.strToInt(this.scriptCommand[4]),
								TF.strToInt(this.scriptCommand[5]), 
								this.scriptCommand.length < 8 ? null : this.scriptCommand[7]);
						}
					} else if ("disabled".equals(this.scriptCommand[1])) {
						avg.tGeneralMap.setDisabled(TF.strToInt(this.scriptCommand[2]));
					} else if ("enabled".equals(this.scriptCommand[1])) {
						avg.tGeneralMap.setEnabled(TF.strToInt(this.scriptCommand[2]));
					} else if ("window".equals(this.scriptCommand[1])) {
						avg.tGeneralMap.setWindow(
							TF.strToInt(this.scriptCommand[2]),
							TF.strToInt(this.scriptCommand[3]), 
							TF.strToInt(this.scriptCommand[4]));
					} else if ("start".equals(this.scriptCommand[1])) {
						// Starting the map ends the tick; the map screen takes over from here.
						this.vibrate(VibrateCount);
						avg.tMessage.meswin.setVisible(false);
						avg.tGeneralMap.start();
						break;
					}
				} else if ("map0".equals(this.scriptCommand[0])) {
					this.vibrate(VibrateCount);
					avg.tMessage.meswin.setVisible(false);
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					avg.tSaveLoad.save(0);
					avg.tMap.start(0);
					break;
				} else if ("map1".equals(this.scriptCommand[0])) {
					this.vibrate(VibrateCount);
					avg.tMessage.meswin.setVisible(false);
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					avg.tSaveLoad.save(0);
					avg.tMap.start(1);
					break;
				} else if (("set".equals(this.scriptCommand[0]))) {
					// Token 2 may be a flag word or a plain number, since analysisFlag turns a
					// number into a value, so "#add f3 5" adds 5 to local flag 3; a value-type
					// destination is ignored by setFlag.
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					this.setFlag(destFlag, this.getFlag(srcFlag));
				} else if (("add".equals(this.scriptCommand[0]))) {
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					this.setFlag(destFlag, this.getFlag(destFlag) + this.getFlag(srcFlag));
				} else if (("sub".equals(this.scriptCommand[0]))) {
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					this.setFlag(destFlag, this.getFlag(destFlag) - this.getFlag(srcFlag));
				} else if (("mul".equals(this.scriptCommand[0]))) {
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					this.setFlag(destFlag, this.getFlag(destFlag) * this.getFlag(srcFlag));
				} else if (("div".equals(this.scriptCommand[0]))) {
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					int value = 0;
					// A zero divisor throws ArithmeticException, which is caught, so the
					// destination becomes 0.
					try {
						value = this.getFlag(destFlag) / this.getFlag(srcFlag);
						
					} catch (Exception ignored) {
					}
					this.setFlag(destFlag, value);
				} else if (("and".equals(this.scriptCommand[0]))) {
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					this.setFlag(destFlag, this.getFlag(destFlag) & this.getFlag(srcFlag));
				} else if (("or".equals(this.scriptCommand[0]))) {
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					this.setFlag(destFlag, this.getFlag(destFlag) | this.getFlag(srcFlag));
				} else if (("xor".equals(this.scriptCommand[0]))) {
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					this.setFlag(destFlag, this.getFlag(destFlag) ^ this.getFlag(srcFlag));
				} else if (("rnd".equals(this.scriptCommand[0]))) {
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					// For a positive source the result lies in 0 to source - 1, so "#rnd f1 6"
					// stores 0 to 5.
					this.setFlag(destFlag, (int) (Math.random() * this.getFlag(srcFlag)));
				} else if (("dmg".equals(this.scriptCommand[0]))) {
					FlagParam destFlag = this.analysisFlag(this.scriptCommand[1]);
					FlagParam srcFlag = this.analysisFlag(this.scriptCommand[2]);
					// Stores a number from 0 to 99 plus the source value.
					this.setFlag(destFlag, (int) (Math.random() * 100) + this.getFlag(srcFlag));
				} else if (("setmemory".equals(this.scriptCommand[0]))) {
					avg.globaldata.flags.setMemoryFlag(TF.strToInt(this.scriptCommand[1]), true);
				} else if (("endmemory".equals(this.scriptCommand[0]))) {
					// Outside memory mode the command does nothing and execution continues.
					if (avg.isMemorymodeFlag()) {
						avg.cleanScript();
						avg.setPhase(TStatus.PTitleMemoryModeReturn);
						break;
					}
				} else if (("wait".equals(this.scriptCommand[0]))) {
					// The deadline is now plus the argument in milliseconds; wait and wait2 differ
					// only in the phase they switch to.
					this.scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(this.scriptCommand[1]);
					avg.setPhase(TStatus.PWaitTick);
					break;
				} else if (("wait2".equals(this.scriptCommand[0]))) {
					this.scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(this.scriptCommand[1]);
					avg.setPhase(TStatus.PWait2Tick);
					break;
				} else if (("keywait".equals(this.scriptCommand[0]))) {
					avg.startKeyWait();
					break;
				} else if (("vibration".equals(this.scriptCommand[0]))) {
					if (avg.globaldata.environment.getVibrationMode()) {
						this.vibrate(TF.strToInt(this.scriptCommand[1]));
					}
				} else if (("staff".equals(this.scriptCommand[0]))) {
					avg.setSkipFlag(false);
					avg.setAutoFlag(false);
					avg.tcanvas.setIconMode(0);
					// The color argument is optional; settings.staffRollColor is used when it is
					// missing.
					avg.tStaffRoll.start((this.scriptCommand.length >= 2) ? TF.strToInt(this.scriptCommand[1]) : avg.settings.staffRollColor);
					break;
				} else if (("movie".equals(this.scriptCommand[0]))) {
					avg.tmovie.play(this.scriptCommand[1]);
					break;
				} else if (("title".equals(this.scriptCommand[0]))) {
					avg.cleanScript();
					avg.setPhase(TStatus.PTitleStart);
					break;
				} else if (("menu".equals(this.scriptCommand[0]))) {
					if ("enabled".equals(this.scriptCommand[1]) || "on".equals(this.scriptCommand[1])) {
						avg.setGameMenuEnabled(true);
					} else if ("disabled".equals(this.scriptCommand[1]) || "off".equals(this.scriptCommand[1])) {
						avg.setGameMenuEnabled(false);
					}
				} else if (("autosave".equals(this.scriptCommand[0]))) {
					if ("enabled".equals(this.scriptCommand[1]) || "on".equals(this.scriptCommand[1])) {
						avg.localdata.script.setAutoSave(true);
					} else if ("disabled".equals(this.scriptCommand[1]) || "off".equals(this.scriptCommand[1])) {
						avg.localdata.script.setAutoSave(false);
					}
				} else if (("mes".equals(this.scriptCommand[0]))) {
					// Novel mode fades the window while window mode switches it at once; every mes
					// subcommand, including clear and unknown ones, ends the tick.
					if ("on".equals(this.scriptCommand[1])) {
						if (TMessage.Message.ModeNovel == avg.tMessage.meswin.getMode()) {
							avg.tMessage.meswin.fadeVisible(true);
						} else {
							avg.tMessage.meswin.setVisible(true);
						}
						break;
					} else if ("off".equals(this.scriptCommand[1])) {
						if (TMessage.Message.ModeNovel == avg.tMessage.meswin.getMode()) {
							avg.tMessage.meswin.fadeVisible(false);
						} else {
							avg.tMessage.meswin.setVisible(false);
						}
						break;
					} else if ("cr".equals(this.scriptCommand[1])) {
							avg.tMessage.meswin.setCR();
							// The newline is also appended to the stored message so saved text
							// matches what the window shows.
							avg.localdata.script.setMessage(avg.localdata.script.getMessage() + "\n");
							break;
					} else if ("clear".equals(this.scriptCommand[1])) {
						avg.tMessage.meswin.clearString();
						avg.localdata.script.setMessage("");
					}
					break;
				} else if (("mesmode".equals(this.scriptCommand[0]))) {
					if ("window".equals(this.scriptCommand[1])) {
						avg.tMessage.meswin.setMode(TMessage.Message.ModeWindow);
						break;
					} else if ("novel".equals(this.scriptCommand[1])) {
						// The stored message is cleared because novel mode appends each block to
						// it.
						avg.tMessage.meswin.setMode(TMessage.Message.ModeNovel);
						avg.localdata.script.setMessage("");
						break;
					}
					break;
				} else if (("savetitle".equals(this.scriptCommand[0]))) {
					avg.localdata.script.setSaveTitle(this.scriptCommand[1]);
				} else if (("offskip".equals(this.scriptCommand[0]))) {
					avg.setSkipFlag(false);
					avg.setAutoFlag(false);
					avg.tcanvas.setIconMode(0);
				} else if (("savepoint".equals(this.scriptCommand[0]))) {
					avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					avg.tSaveLoad.save(0);
				} else if (("clearboughtflag".equals(this.scriptCommand[0]))) {
					// The flag is cleared and persisted right away.
					avg.authentication.bought = false;
					avg.authentication.save();
				} else if (("buycheck".equals(this.scriptCommand[0]))) {
					// Token 2 selects the platform; for "android" authentication starts and the
					// phase is set to 35. The tick ends in both cases.
					if ("android".equals(this.scriptCommand[2])) {
						avg.tHttps.authentication();
						avg.setPhase(35);
					}
					break;
				} else if (("downloadfiles".equals(this.scriptCommand[0]))) {
					avg.tDownloadFiles2.start(true);
					break;
				} else if (("storedialog".equals(this.scriptCommand[0]))) {
					avg.ttitlemenu.showPurchaseDialog();
					break;
				} else if (("cleartext".equals(this.scriptCommand[0]))) {
					avg.tcanvas.clearStringArray();
				} else if (("text".equals(this.scriptCommand[0]))) {
					avg.tcanvas.addStringArray(
						this.scriptCommand[1], TF.strToInt(this.scriptCommand[2]),
						TF.strToInt(this.scriptCommand[3]), TF.strToInt(this.scriptCommand[4]),
						TF.strToInt(this.scriptCommand[5]));
				} else if (("text1".equals(this.scriptCommand[0]))) {
					// The value is right-aligned in six characters, so 42 is shown as "    42".
					avg.tcanvas.addStringArray(String.format("%6d", this.getExpression(this.scriptCommand[1])),
						TF.strToInt(this.scriptCommand[2]), TF.strToInt(this.scriptCommand[3]),
						TF.strToInt(this.scriptCommand[4]), TF.strToInt(this.scriptCommand[5]));
				} else if (("textf1".equals(this.scriptCommand[0]))) {
					// Token 1 is the format string; tokens are lower-cased by analysis, so an
					// upper-case format specifier arrives in lower case.
					avg.tcanvas.addStringArray(String.format(this.scriptCommand[1], this.getExpression(this.scriptCommand[2])),
						TF.strToInt(this.scriptCommand[3]), TF.strToInt(this.scriptCommand[4]),
						TF.strToInt(this.scriptCommand[5]), TF.strToInt(this.scriptCommand[6]));
				} else if (("textf2".equals(this.scriptCommand[0]))) {
					avg.tcanvas.addStringArray(String.format(
						this.scriptCommand[1], this.getExpression(this.scriptCommand[2]),
						this.getExpression(this.scriptCommand[3])), TF.strToInt(this.scriptCommand[4]),
						TF.strToInt(this.scriptCommand[5]), TF.strToInt(this.scriptCommand[6]),
						TF.strToInt(this.scriptCommand[7]));
				} else if (("clearmtext".equals(this.scriptCommand[0]))) {
					avg.tcanvas.clearStringArrayMes();
				} else if (("mtext".equals(this.scriptCommand[0]))) {
					avg.tcanvas.addStringArrayMes(
						this.scriptCommand[1]);
				} else if (("mtextf1".equals(this.scriptCommand[0]))) {
					avg.tcanvas.addStringArrayMes(String.format(this.scriptCommand[1],
						this.getExpression(this.scriptCommand[2])));
				} else if (("mtextf2".equals(this.scriptCommand[0]))) {
					avg.tcanvas.addStringArrayMes(String.format(
						this.scriptCommand[1], this.getExpression(this.scriptCommand[2]),
						this.getExpression(this.scriptCommand[3])));
				}
			} else if ((type == ScMessage) || (type == ScMessageNoWait)) {
				// Lines of the block are joined with '\n'; the speaker line, when present, is the
				// first of them.
				String str = this.scriptmessage.get(0);
				for (int i = 1; (i < this.scriptmessage.size()) && (this.scriptmessage.get(i) != null); i++) {
					str = str + '\n' + this.scriptmessage.get(i);
				}
				if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel) {
					// Novel mode saves the position after the block and appends the text to the
					// stored message, adding a newline unless the block ended with "*+".
					avg.localdata.script.getStatus().setCounter(this.scriptCounter);
					avg.tlog.add(str, avg.localdata.script.getVoice());
					if (this.messageEndCode == MessageEndCodeNormal) {
						str = str + '\n';
					}
					avg.localdata.script.setMessage(avg.localdata.script.getMessage() + str);
				} else {
					// Window mode replaces the stored message; scriptLoadType 0 saves the start of
					// the block, so a load shows it again, and other values save the position
					// after it.
					if (avg.settings.scriptLoadType == 0) {
						avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
					} else {
						avg.localdata.script.getStatus().setCounter(this.scriptCounter);
					}
					avg.tlog.add(str, avg.localdata.script.getVoice());
					avg.localdata.script.setMessage(str);
				}
				avg.tMessage.meswin.setString(str);
				avg.tMessage.meswin.setKeyWait(true);
				// true for blocks ended by '*' and false for '+', passing on whether this message
				// waits for a key.
				avg.tMessage.startMessage(type == ScMessage);
				avg.tKey.clearKeyCode();
				// After a '*' terminator, scriptCounter is the line after it, which is exactly
				// what kidokuPointerList stores, so a match gives the message number i. Blocks
				// ended by '+' do not match and are not marked.
				if (this.kidokuOffset >= 0) {
					for (int i = 0; i < this.kidokuPointerList.length; i++) {
						if (this.kidokuPointerList[i] == this.scriptCounter) {
							// When skip is on and the skip mode setting is off, reaching a message
							// not yet marked as read stops skipping.
							if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode()) {
								if (!avg.globaldata.flags.getKidokuFlag(this.kidokuOffset + i)) {
									avg.setSkipFlag(false);
									avg.tcanvas.setIconMode(0);
								}
							}
							avg.globaldata.flags.setKidokuFlag(this.kidokuOffset + i, true);
							return;
						}
					}
				} else if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode()) {
					avg.setSkipFlag(false);
					avg.tcanvas.setIconMode(0);
				}
				return;
			}
		} while ((this.scriptSource != null) && (this.scriptCounter < this.scriptSource.size()));
	}

	/**
	 * Does nothing when the player's vibration mode is off.
	 */
	private void vibrate(long count) {
		if (avg.globaldata.environment.getVibrationMode()) {
			((Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(count);
		}
	}

	/**
	 * A label in the current file wins over a file of the same name; false comes back only when
	 * the label is missing and loading the file also failed.
	 */
	public boolean gotoLabelorFile(String labelorfilename) {
		boolean ret = true;

		int labelCounter = this.gotoLabel(labelorfilename);
		if (labelCounter != -1) {
			this.scriptCounter = labelCounter;
		} else {
			ret = this.nextScript(labelorfilename);
		}
		return ret;
	}

	/**
	 * Scans from the top and returns the index of the first "#label" line whose word matches; the
	 * keyword is matched in any case but the name is lower-cased before comparing, so labelName
	 * must already be lower case, as analysis tokens are. Returns -1 when nothing matches.
	 */
	private int gotoLabel(String labelName) {
		for (int i = 0; i < this.scriptSource.size(); i++) {
			int l = this.scriptSource.get(i).length();
			int k = TF.skipSpace(this.scriptSource.get(i), 0);
			if (k < l) {
				if ('#' == this.scriptSource.get(i).charAt(k++)) {
					if (l >= k + 5) {
						if ("label".equals(this.scriptSource.get(i).substring(k, k += 5).toLowerCase())) {
							k = TF.skipSpace(this.scriptSource.get(i), k);
							int j = k;
							k = TF.skipWord(this.scriptSource.get(i), k);
							if (labelName.equals(this.scriptSource.get(i).substring(j, k).toLowerCase())) {
								// The label line itself becomes the next line; analysis reads it
								// as a command with no handler, so it has no effect.
								return i;
							}
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the line after the #endif that closes the block starting at currentCounter, skipping
	 * nested #if blocks by recursing into them, or -1 when the file ends first.
	 */
	private int gotoEndif(int currentCounter) {
		int counter = currentCounter;
		while (counter < this.scriptSource.size()) {
			int i = this.scriptSource.get(counter).length();
			int k = TF.skipSpace(this.scriptSource.get(counter), 0);
			if (k < i) {
				if ('#' == this.scriptSource.get(counter).charAt(k++)) {
					if ((i >= k + 5) && ("endif".equals(this.scriptSource.get(counter).substring(k, k + 5).toLowerCase()))) {
						return counter + 1;
					} else if ((i >= k + 2) && ("if".equals(this.scriptSource.get(counter).substring(k, k + 2).toLowerCase()))) {
						counter = this.gotoEndif(counter + 1);
						continue;
					}
				}
			}
			counter++;
		}
		return -1;
	}

	/**
	 * Like gotoEndif, but also stops after the first #else at the same nesting depth, which is
	 * where a false block condition resumes.
	 */
	private int gotoElse(int currentCounter) {
		int counter = currentCounter;
		while (counter < this.scriptSource.size()) {
			int i = this.scriptSource.get(counter).length();
			int k = TF.skipSpace(this.scriptSource.get(counter), 0);
			if (k < i) {
				if ('#' == this.scriptSource.get(counter).charAt(k++)) {
					if ((i >= k + 4) && ("else".equals(this.scriptSource.get(counter).substring(k, k + 4).toLowerCase()))) {
						return counter + 1;
					} else if ((i >= k + 5) && ("endif".equals(this.scriptSource.get(counter).substring(k, k + 5).toLowerCase()))) {
						return counter + 1;
					} else if ((i >= k + 2) && ("if".equals(this.scriptSource.get(counter).substring(k, k + 2).toLowerCase()))) {
						counter = this.gotoEndif(counter + 1);
						continue;
					}
				}
			}
			counter++;
		}
		return -1;
	}

	/**
	 * On failure the status name is restored and scriptCounter, already past the command, is
	 * stepped back onto it so the next tick runs the command again.
	 */
	private boolean nextScript(String filename) {
		boolean ret = true;

		String name = avg.localdata.script.getStatus().getName();
		if (!this.loadScript(filename)) {
			avg.localdata.script.getStatus().setName(name);
			this.scriptCounter--;
			ret = false;
		}
		return ret;
	}

	/**
	 * The counter saved here is already past the call line, so a later return resumes after it;
	 * the frame is pushed only once the new file has loaded.
	 */
	private boolean callScript(String filename) {
		boolean ret = true;

		// Name and counter are captured before loadScript overwrites both.
		ScriptStatus data = new ScriptStatus();
		data.name = avg.localdata.script.getStatus().getName();
		data.counter = this.scriptCounter;
		if (!this.loadScript(filename)) {
			avg.localdata.script.getStatus().setName(data.name);
			this.scriptCounter = data.counter;
			this.scriptCounter--;
			ret = false;
		} else {
			avg.localdata.script.pushStack(data);
		}
		return ret;
	}

	/**
	 * On failure the popped frame is pushed back and the counter stepped onto the return command,
	 * leaving the stack as it was for a retry.
	 */
	private boolean returnScript() {
		boolean ret = true;

		ScriptStatus data = avg.localdata.script.popStack();
		String name = avg.localdata.script.getStatus().getName();
		if (!this.loadScript(data.name)) {
			avg.localdata.script.pushStack(data);
			avg.localdata.script.getStatus().setName(name);
			this.scriptCounter--;
			ret = false;
		} else {
			// loadScript reset the counter to 0, so the saved position is applied after the load.
			this.scriptCounter = data.counter;
		}
		return ret;
	}

	/**
	 * num choices: bit i of openFlag shows choice i, and in memory mode bit i of this selectNo's
	 * select flags must also be set. All num caption lines after the command are consumed, shown
	 * or not. With openFlag 5, enFlag 1 and three choices, choices 0 and 2 are shown and only
	 * choice 0 is enabled. Returns false, skipping the captions, when none are shown.
	 */
	private boolean setSelectMenu(int num, int openFlag, int enFlag, int scriptOffset) {
		boolean ret = false;

		boolean[] sflag = new boolean[num];
		int cnt = 0;
		for (int i = 0; i < num; i++) {
			if (((1 << i) & openFlag) != 0) {
				if (!avg.isMemorymodeFlag() || ((avg.globaldata.flags.getSelectFlag(this.selectNo) & (1 << i)) != 0)) {
					sflag[i] = true;
					cnt++;
					continue;
				}
			}
			sflag[i] = false;
		}
		if (cnt == 0) {
			this.scriptCounter += num;
		} else {
			this.select = new Select[cnt];
			cnt = 0;
			for (int i = 0; i < num; i++) {
				if (sflag[i]) {
					this.select[cnt] = new Select();
					this.select[cnt].label = this.scriptCommand[i + scriptOffset];
					// The caption is the current line with leading spaces removed; scriptCounter
					// advances once per choice, so captions pair with labels in order.
					this.select[cnt].caption = this.scriptSource.get(this.scriptCounter).substring(TF.skipSpace(this.scriptSource.get(this.scriptCounter), 0), this.scriptSource.get(this.scriptCounter).length());
					this.select[cnt].index = (byte) i;
					this.select[cnt].enabled = ((openFlag & enFlag & (1 << i)) != 0);
					cnt++;
				}
				this.scriptCounter++;
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * selectedIndex is a position among the shown choices; when the label is neither in this file
	 * nor a loadable file, the status name is set to the path loadScript would use, so "end"
	 * becomes "script/end.src", and the phase moves through PScriptLoad to PScriptWaitedToRead.
	 */
	public void decidedSelectMenu(int selectedIndex) {
		LogUtil.log("--decidedSelectMenu");
		if (!this.gotoLabelorFile(this.select[selectedIndex].label)) {
			LogUtil.log("--decidedSelectMenu:http");
			avg.localdata.script.getStatus().setName(ScriptPath + this.select[selectedIndex].label + ScriptExt);
			avg.setPhase(TStatus.PScriptLoad);
			avg.setPhaseStack();
			avg.setPhase(TStatus.PScriptWaitedToRead);
		} else {
			avg.setPhase(TStatus.PScriptTick);
		}
		if (avg.isSelectFlag()) {
			// The select flag records the choice's original index, while local flag 0 receives its
			// position among the shown choices.
			avg.globaldata.flags.addSelectFlag(this.selectNo, this.select[selectedIndex].index);
		}
		avg.localdata.flags.setLocalFlag(0, selectedIndex);
	}

	/**
	 * The first letter picks the kind: "s3" is global flag 3, "t1" title-menu flag 1, "f12" local
	 * flag 12 and "w2" local flag localFlagSize + 2. b, d, p, m and a yield computed values and
	 * ignore the rest of the word, and any other word is parsed whole as a number, so "42" is the
	 * value 42.
	 */
	private FlagParam analysisFlag(String word) {
		FlagParam flag = new FlagParam();

		char ch = word.charAt(0);
		int index = 1;
		if ((ch == 's') || (ch == 'S')) {
			flag.type = FlagTypeGlobal;
		} else if ((ch == 't') || (ch == 'T')) {
			flag.type = FlagTypeTitleMenu;
		} else if ((ch == 'f') || (ch == 'F')) {
			flag.type = FlagTypeLocal;
		} else if ((ch == 'w') || (ch == 'W')) {
			flag.type = FlagTypeLocal2;
		} else if ((ch == 'b') || (ch == 'B')) {
			flag.type = FlagTypeValue;
			flag.index = 0;
			if (avg.authentication.bought) {
				flag.index = 1;
			}
			return flag;
		} else if ((ch == 'd') || (ch == 'D')) {
			flag.type = FlagTypeValue;
			flag.index = avg.globaldata.environment.getDownloadedFiles();
			return flag;
		} else if ((ch == 'p') || (ch == 'P')) {
			flag.type = FlagTypeValue;
			flag.index = 0;
			if (avg.isSkip()) {
				flag.index = 1;
			}
			return flag;
		} else if ((ch == 'm') || (ch == 'M')) {
			flag.type = FlagTypeValue;
			flag.index = 0;
			if (avg.isMemorymodeFlag()) {
				flag.index = 1;
			}
			return flag;
		} else if ((ch == 'a') || (ch == 'A')) {
			flag.type = FlagTypeValue;
			flag.index = 0;
			if (avg.settings.adultMode) {
				flag.index = 1;
			}
			return flag;
		} else {
			flag.type = FlagTypeValue;
			index = 0;
		}
		flag.index = TF.strToInt(word.substring(index, word.length()));
		return flag;
	}

	/**
	 * Title-menu flags read as 1 or 0, and a value-type parameter returns its own index.
	 */
	private int getFlag(FlagParam flag) {
		int ret = 1;

		if (flag.type == FlagTypeGlobal) {
			ret = avg.globaldata.flags.getGlobalFlag(flag.index);
		} else if (flag.type == FlagTypeTitleMenu) {
			ret = (avg.globaldata.flags.getTitleMenuFlag(flag.index)) ? 1 : 0;
		} else if (flag.type == FlagTypeLocal) {
			ret = avg.localdata.flags.getLocalFlag(flag.index);
		} else if (flag.type == FlagTypeLocal2) {
			// w flags live after the first localFlagSize slots of the same local flag array.
			ret = avg.localdata.flags.getLocalFlag(avg.settings.localFlagSize + flag.index);
		} else {
			ret = flag.index;
		}
		return ret;
	}

	/**
	 * Value-type parameters are left unchanged, and title-menu flags store whether value is
	 * non-zero.
	 */
	private void setFlag(FlagParam flag, int value) {
		if (flag.type == FlagTypeGlobal) {
			avg.globaldata.flags.setGlobalFlag(flag.index, value);
		} else if (flag.type == FlagTypeTitleMenu) {
			avg.globaldata.flags.setTitleMenuFlag(flag.index, (value != 0));
		} else if (flag.type == FlagTypeLocal) {
			avg.localdata.flags.setLocalFlag(flag.index, value);
		} else if (flag.type == FlagTypeLocal2) {
			avg.localdata.flags.setLocalFlag(avg.settings.localFlagSize + flag.index, value);
		}
	}

	/**
	 * The first pass finds the kidoku offset and counts '*' lines; the second records the line
	 * after each one, so '*' lines at indexes 4 and 9 give {5, 10} and flags offset + 0 and offset
	 * + 1.
	 */
	private void initializeKidoku() {
		this.kidokuOffset = -1;
		int messageNum = 0;
		int i = 0;
		for (i = 0; i < this.scriptSource.size(); i++) {
			String line = this.scriptSource.get(i);
			int j = TF.skipSpace(line, 0);
			int k = j + 7;
			if (k <= line.length()) {
				if ("#kidoku".equals(line.substring(j, k).toLowerCase())) {
					// The pre-increment skips the one character after "#kidoku", so "#kidoku 120"
					// reads the digits "120"; when several such lines exist the last one sets the
					// offset.
					int startptr = ++k;
					for (; k < line.length(); k++) {
						char ch = line.charAt(k);
						if ((ch < '0') || (ch > '9')) {
							break;
						}
					}
					if (startptr < k) {
						this.kidokuOffset = TF.strToInt(line.substring(startptr, k));
					}
				}
			}
			if (j < line.length()) {
				if ('*' == line.charAt(j)) {
					messageNum++;
				}
			}
		}
		// The pointer list is built only when a #kidoku line set the offset; tick checks
		// kidokuOffset first and skips it otherwise.
		if (this.kidokuOffset != -1) {
			this.kidokuPointerList = new int[messageNum];
			for (i = 0, messageNum = 0; i < this.scriptSource.size(); i++) {
				String line = this.scriptSource.get(i);
				int j = TF.skipSpace(line, 0);
				if (j < line.length()) {
					if ('*' == line.charAt(j)) {
						this.kidokuPointerList[messageNum++] = i + 1;
					}
				}
			}
		}
	}

	/**
	 * For "f1+2*3" the tree is "+" with left "f1" and right "*"(2, 3); the pushes are "+", "*",
	 * "3", "2", "f1", so popping evaluates f1, 2, 3, then "*" makes 6 and "+" adds f1. The result
	 * is true when non-zero.
	 */
	public boolean checkExpression(String expression) {
		boolean ret = true;

		Node root = new Node();
		root.expression = null;
		root.left = null;
		root.right = null;
		root.expression = expression;
		this.divideExpression(root);
		this.stackTreePointer = 0;
		this.stackPolishPointer = 0;
		this.traverseTree(root);
		while (this.stackTreePointer > 0) {
			String destStr = this.popStackTree();
			if ("||".equals(destStr)) {
				// The non-short-circuit | and & make sure both operands are popped, which keeps
				// the value stack balanced.
				this.pushStackPolish((this.popStackPolish() != 0 | this.popStackPolish() != 0) ? 1 : 0);
			} else if ("&&".equals(destStr)) {
				this.pushStackPolish((this.popStackPolish() != 0 & this.popStackPolish() != 0) ? 1 : 0);
			} else if ("|".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() | this.popStackPolish());
			} else if ("^".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() ^ this.popStackPolish());
			} else if ("&".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() & this.popStackPolish());
			} else if ("==".equals(destStr)) {
				this.pushStackPolish((this.popStackPolish() == this.popStackPolish()) ? 1 : 0);
			} else if ("!=".equals(destStr)) {
				this.pushStackPolish((this.popStackPolish() != this.popStackPolish()) ? 1 : 0);
			} else if ("<".equals(destStr)) {
				// The first pop is the right operand, so "a<b" compares destData a with srcData b.
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish((destData < srcData) ? 1 : 0);
			} else if (">".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish((destData > srcData) ? 1 : 0);
			} else if ("<=".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish((destData <= srcData) ? 1 : 0);
			} else if (">=".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish((destData >= srcData) ? 1 : 0);
			} else if ("+".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() + this.popStackPolish());
			} else if ("-".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish(destData - srcData);
			} else if ("*".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() * this.popStackPolish());
			} else if ("/".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish(destData / srcData);
			} else if ("%".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish(destData % srcData);
			} else if ("neg".equals(destStr)) {
				this.pushStackPolish(-this.popStackPolish());
			} else if ("!".equals(destStr)) {
				this.pushStackPolish((this.popStackPolish() == 0) ? 1 : 0);
			} else if ("~".equals(destStr)) {
				this.pushStackPolish(~this.popStackPolish());
			} else {
				this.pushStackPolish(this.expressionToInt(destStr));
			}
		}
		System.gc();
		if (this.popStackPolish() == 0) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Same evaluation as checkExpression but returns the number; comparisons and logical operators
	 * give 1 or 0.
	 */
	public int getExpression(String expression) {
		Node root = new Node();
		root.expression = null;
		root.left = null;
		root.right = null;
		root.expression = expression;
		this.divideExpression(root);
		this.stackTreePointer = 0;
		this.stackPolishPointer = 0;
		this.traverseTree(root);
		while (this.stackTreePointer > 0) {
			String destStr = this.popStackTree();
			if ("||".equals(destStr)) {
				this.pushStackPolish((this.popStackPolish() != 0 | this.popStackPolish() != 0) ? 1 : 0);
			} else if ("&&".equals(destStr)) {
				this.pushStackPolish((this.popStackPolish() != 0 & this.popStackPolish() != 0) ? 1 : 0);
			} else if ("|".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() | this.popStackPolish());
			} else if ("^".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() ^ this.popStackPolish());
			} else if ("&".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() & this.popStackPolish());
			} else if ("==".equals(destStr)) {
				this.pushStackPolish((this.popStackPolish() == this.popStackPolish()) ? 1 : 0);
			} else if ("!=".equals(destStr)) {
				this.pushStackPolish((this.popStackPolish() != this.popStackPolish()) ? 1 : 0);
			} else if ("<".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish((destData < srcData) ? 1 : 0);
			} else if (">".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish((destData > srcData) ? 1 : 0);
			} else if ("<=".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish((destData <= srcData) ? 1 : 0);
			} else if (">=".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish((destData >= srcData) ? 1 : 0);
			} else if ("+".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() + this.popStackPolish());
			} else if ("-".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish(destData - srcData);
			} else if ("*".equals(destStr)) {
				this.pushStackPolish(this.popStackPolish() * this.popStackPolish());
			} else if ("/".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish(destData / srcData);
			} else if ("%".equals(destStr)) {
				int srcData = this.popStackPolish();
				int destData = this.popStackPolish();
				this.pushStackPolish(destData % srcData);
			} else if ("neg".equals(destStr)) {
				this.pushStackPolish(-this.popStackPolish());
			} else if ("!".equals(destStr)) {
				this.pushStackPolish((this.popStackPolish() == 0) ? 1 : 0);
			} else if ("~".equals(destStr)) {
				this.pushStackPolish(~this.popStackPolish());
			} else {
				this.pushStackPolish(this.expressionToInt(destStr));
			}
		}
		System.gc();
		return this.popStackPolish();
	}

	/**
	 * Strips outer brackets, splits at the lowest-priority operator and recurses into both sides,
	 * so the tree's root is the operator applied last; a text with no operator stays a leaf.
	 */
	private void divideExpression(Node pRoot) {
		if (pRoot == null) {
			return;
		}
		pRoot.expression = this.removeExpressionBracket(pRoot.expression);
		Operator op = this.getLowestPriorityOperatorPos(pRoot.expression);
		if (op.pos == -1) {
			return;
		}
		Node pLeftExp = null;
		Node pRightExp = new Node();
		// unary operators have no left operand
		if (op.operator == 0) {
			pLeftExp = new Node();
			pLeftExp.left = null;
			pLeftExp.right = null;
			pLeftExp.expression = pRoot.expression.substring(0, op.pos);
			pLeftExp.expression = this.removeExpressionBracket(pLeftExp.expression);
			// Single-character parts are kept as leaves without looking for operators.
			if (1 < pLeftExp.expression.length()) {
				this.divideExpression(pLeftExp);
			}
		}
		pRightExp.left = null;
		pRightExp.right = null;
		pRightExp.expression = pRoot.expression.substring(op.pos + op.size, pRoot.expression.length());
		pRightExp.expression = this.removeExpressionBracket(pRightExp.expression);
		if (1 < pRightExp.expression.length()) {
			this.divideExpression(pRightExp);
		}
		if (1 < pRoot.expression.length()) {
			if (op.operator == 1) {
				pRoot.expression = "neg";
			} else if (op.operator == 2) {
				pRoot.expression = "!";
			} else if (op.operator == 3) {
				pRoot.expression = "~";
			} else {
				pRoot.expression = pRoot.expression.substring(op.pos, op.pos + op.size);
			}
		}
		pRoot.left = pLeftExp;
		pRoot.right = pRightExp;
	}

	/**
	 * Priorities from lowest: "=" 1, "||" 2, "&&" 3, "|" and "^" 4, "&" 6, "==" and "!=" 7,
	 * comparisons 8, "+" and "-" 9, "*", "/" and "%" 10, unary 12. Each bracket level adds 12, and
	 * equal binary priorities pick the later operator, so "8-3-2" splits at the second '-' into
	 * (8-3)-2.
	 */
	private Operator getLowestPriorityOperatorPos(String exp) {
		Operator ret = new Operator();
		ret.pos = -1;

		int iPosCurr = 0;
		// Operand characters get 0x10000, above this starting value, so a text without operators
		// leaves pos at -1.
		int iPriorityTemp = 0x0000ffff;
		int iPriorityCurr = 0;
		int iBracketDepth = 0;
		int iOperatorSize = 1;
		int iLastOperator = 0;
		if (exp != null) {
			for (iPosCurr = 0; iPosCurr < exp.length(); iPosCurr += iOperatorSize) {
				iOperatorSize = 1;
				iLastOperator = 0;
				switch (exp.charAt(iPosCurr)) {
				case '|':
					if (exp.charAt(iPosCurr + 1) == '|') {
						iOperatorSize = 2;
						iPriorityCurr = 2;
					} else
						iPriorityCurr = 4;
					break;
				case '&':
					if (exp.charAt(iPosCurr + 1) == '&') {
						iOperatorSize = 2;
						iPriorityCurr = 3;
					} else
						iPriorityCurr = 6;
					break;
				case '^':
					iPriorityCurr = 4;
					break;
				case '-':
					// a minus at the start or after an operator is a negation
					if (0 == iPosCurr) {
						iPriorityCurr = 12;
						iLastOperator = 1;
						break;
					}
					// So in "3*-2" the '-' follows '*', is unary at priority 12, and the '*' at 10
					// becomes the split point.
					switch (exp.charAt(iPosCurr - 1)) {
					case '(':
					case '=':
					case '|':
					case '&':
					case '^':
					case '!':
					case '<':
					case '>':
					case '+':
					case '-':
					case '*':
					case '/':
					case '%':
						iPriorityCurr = 12;
						iLastOperator = 1;
						break;
					default:
						iPriorityCurr = 9;
						break;
					}
					break;
				case '+':
					iPriorityCurr = 9;
					break;
				case '*':
				case '/':
				case '%':
					iPriorityCurr = 10;
					break;
				// Brackets only change the depth; continue still runs the loop's position step.
				case '(':
					iBracketDepth++;
					continue;
				case ')':
					iBracketDepth--;
					continue;
				case '!':
					if (exp.charAt(iPosCurr + 1) == '=') {
						iOperatorSize = 2;
						iPriorityCurr = 7;
					} else {
						iPriorityCurr = 12;
						iLastOperator = 2;
					}
					break;
				case '=':
					if (exp.charAt(iPosCurr + 1) == '=') {
						iOperatorSize = 2;
						iPriorityCurr = 7;
					} else
						iPriorityCurr = 1;
					break;
				case '>':
				case '<':
					if (exp.charAt(iPosCurr + 1) == '=')
						iOperatorSize = 2;
					iPriorityCurr = 8;
					break;
				case '~':
					iPriorityCurr = 12;
					iLastOperator = 3;
					break;
				default:
					iPriorityCurr = 0x00010000;
					break;
				}
				iPriorityCurr += iBracketDepth * 12;
				if (iPriorityCurr < iPriorityTemp || (iPriorityCurr == iPriorityTemp && iLastOperator == 0)) {	// a chain of unary operators splits at its first
					iPriorityTemp = iPriorityCurr;
					ret.pos = iPosCurr;
					ret.size = iOperatorSize;
					ret.operator = iLastOperator;
				}
			}
		}
		return ret;
	}

	/**
	 * Strips a pair only when the first '(' closes at the last character: "((a+b))" becomes "a+b",
	 * while "(a)+(b)" is returned unchanged because the depth reaches 0 before the end.
	 */
	private String removeExpressionBracket(String exp) {
		String ret = exp;

		if (exp != null) {
			int lenExp = exp.length();
			int bracketDepth = 0;
			int i = 0;
			if ((ret.charAt(0) == '(') && (ret.charAt(lenExp - 1) == ')')) {
				bracketDepth = 1;
				for (i = 1; i < lenExp - 1; i++) {
					if (ret.charAt(i) == '(') {
						bracketDepth++;
					}
					if (ret.charAt(i) == ')') {
						bracketDepth--;
					}
					if (bracketDepth == 0) {
						return ret;
					}
				}
				ret = this.removeExpressionBracket(ret.substring(1, ret.length() - 1));
			}
		}
		return ret;
	}

	/**
	 * Pushes node, right subtree, then left subtree; popping reverses this into left, right, node,
	 * the order the evaluator needs.
	 */
	private void traverseTree(Node pRoot) {
		if (pRoot != null) {
			this.pushStackTree(pRoot.expression);
			if (pRoot.right != null) {
				this.traverseTree(pRoot.right);
			}
			if (pRoot.left != null) {
				this.traverseTree(pRoot.left);
			}
		}
	}

	/**
	 * A leaf may be a flag word or a number; a leading '-' negates it, so "-f2" gives minus local
	 * flag 2.
	 */
	private int expressionToInt(String expression) {
		String str = expression;
		boolean negativeFlag = false;

		if (expression.charAt(0) == '-') {
			str = expression.substring(1, expression.length());
			negativeFlag = true;
		}
		int ret = this.getFlag(this.analysisFlag(str));
		if (negativeFlag) {
			ret = -ret;
		}
		return ret;
	}

	/**
	 * Each stack is a fixed array of StackSize entries; push post-increments and pop
	 * pre-decrements the pointer.
	 */
	private void pushStackTree(String str) {
		this.stackTree[this.stackTreePointer++] = str;
	}

	private String popStackTree() {
		return this.stackTree[--this.stackTreePointer];
	}

	private void pushStackPolish(int value) {
		this.stackPolish[this.stackPolishPointer++] = value;
	}

	private int popStackPolish() {
		return this.stackPolish[--this.stackPolishPointer];
	}
}
