/*
 * Defines integer phase codes and maps each to a readable name. The codes fall into numeric
 * ranges: titles 1 to 6, downloading 10, save and load 20, selection, map and authentication 30 to
 * 37, script phases 40 to 46, and wait, message and staff-roll phases 50 to 64, plus 70. Two
 * constants, PWait and PWaitLast, repeat the values of other phases instead of taking new ones.
 */
package net.torrario.avg.mimisuma;

/**
 * Holds only static members and is package-private, so only classes in this package can name the
 * phases.
 */
class TStatus {
	
    //フェイズ定数定義
    public static final int PTitleStart = 1;
    public static final int PTitleReturn =2;
    public static final int PTitleScreenModeReturn = 3;
    public static final int PTitleSiteReturn = 4;
    public static final int PTitleMemoryModeReturn = 5;
    public static final int PTitleTick =6;
    public static final int PDownloadFilesTick = 10;
    public static final int PSaveLoadTick =  20;
    public static final int PSelectTick = 30;
    public static final int PMapTick = 31;
    public static final int PMapEnd = 32;
    public static final int PGeneralMapTick = 33;
    public static final int PGeneralMapEnd = 34;
    public static final int PAuthenticationWait = 35;
    public static final int PAuthenticationFailWait = 36;
    public static final int PGlobalSavedataFailWait = 37;
    public static final int PScriptInitialStart = 40;
    public static final int PScriptLoadStart = 41;
    public static final int PScriptLoad = 42;
    public static final int PScriptMemoryStart = 43;
    public static final int PScriptStart = 44;
    public static final int PScriptTick = 45;
    public static final int PScriptWaitedToRead = 46;
    public static final int PWaitStart = 50;
    public static final int PWaitTick = 51;
    public static final int PWait2Tick = 52;
    public static final int PKeyWaitStart = 53;
    public static final int PKeyWaitTick = 54;
    public static final int PSEWaitStart = 55;
    public static final int PSEWaitTick = 56;
    public static final int PStaffRollTick = 64;
    /**
     * Equal to PWaitStart, so the switch cannot list it separately and 50 is reported as
     * WaitStart.
     */
    public static final int PWait = 50;
    /**
     * Equal to PStaffRollTick, so 64 prints as StaffRollTick. A range test from PWait to PWaitLast
     * would also take in the message phases 57 to 60.
     */
    public static final int PWaitLast = 64;
    public static final int PWaitedToDialog = 70;
    /**
     * Numbered between PSEWaitTick and PStaffRollTick although declared after PWaitedToDialog.
     */
    public static final int PMessageRestart = 57;
    public static final int PMessageTick = 58;
    public static final int PMessageWait = 59;
    public static final int PMessageWindowOffTick =  60;
	
	/**
	 * Returns the constant's name without its P prefix; a value with no case, such as 0 or 7,
	 * returns the empty string rather than null.
	 */
	public static String getPhaseString(int phase) {
		String str = "";
		switch (phase) {
		case PTitleStart:
			str = "TitleStart";
			break;
		case PTitleReturn:
			str = "TitleReturn";
			break;
		case PTitleScreenModeReturn:
			str = "TitleScreenModeReturn";
			break;
		case PTitleSiteReturn:
			str = "TitleSiteReturn";
			break;
		case PTitleMemoryModeReturn:
			str = "TitleMemoryModeReturn";
		    break;
		case PTitleTick:
			str = "TitleTick";
			break;
		case PDownloadFilesTick:
			str = "DownloadFilesTick";
			break;
		case PSaveLoadTick:
			str = "SaveLoadTick";
			break;
		case PSelectTick:
			str = "SelectTick";
			break;
		case PMapTick:
			str = "MapTick";
			break;
		case PGeneralMapTick:
			str = "GeneralMapTick";
			break;
		case PGeneralMapEnd:
			str = "GeneralMapEnd";
			break;
		case PMapEnd:
			str = "MapEnd";
			break;
		case PScriptInitialStart:
			str = "ScriptInitialStart";
			break;
		case PScriptLoad:
			str = "ScriptLoad";
			break;
		case PScriptLoadStart:
			str = "ScriptLoadStart";
			break;
		case PScriptMemoryStart:
			str = "ScriptMemoryStart";
			break;
		case PScriptStart:
			str = "ScriptStart";
			break;
		case PScriptTick:
			str = "ScriptTick";
			break;
		case PScriptWaitedToRead:
			str = "ScriptWaitedToRead";
			break;
		case PWaitStart:
			str = "WaitStart";
			break;
		case PWaitTick:
			str = "WaitTick";
			break;
		case PWait2Tick:
			str = "Wait2Tick";
			break;
		case PKeyWaitStart:
			str = "KeyWaitStart";
			break;
		case PKeyWaitTick:
			str = "KeyWaitTick";
			break;
		case PStaffRollTick:
			str = "StaffRollTick";
			break;
		case PSEWaitStart:
			str = "SEWaitStart";
			break;
		case PSEWaitTick:
			str = "SEWaitTick";
			break;
		case PWaitedToDialog:
			str = "WaitedToDialog";
			break;
		case PMessageRestart:
			str = "MessageRestart";
			break;
		case PMessageTick:
			str = "MessageTick";
			break;
		case PMessageWait:
			str = "MessageWait";
			break;
		case PMessageWindowOffTick:
			str = "MessageWindowOffTick";
			break;
		case PAuthenticationWait:
			str = "AuthenticationWait";
			break;
		case PAuthenticationFailWait:
			str = "AuthenticationFailWait";
			break;
		case PGlobalSavedataFailWait:
			str = "GlobalSavedataFailWait";
			break;
		// Unknown phases leave str empty.
		default:
			break;
		}
		return str;
	}

}
