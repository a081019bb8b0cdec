/*
 * Runs an adventure game as a single Android activity. onCreate only sets window flags and creates
 * the canvas, store connection and storage watcher; the first window-focus callback then reads the
 * XML settings, derives the screen scaling, builds every game module, loads global save data and
 * the first script. A Handler then posts itself a message every 30 ms, and each tick advances
 * whichever module the integer phase selects, so phase is the shared state through which script,
 * title, wait and dialog handlers pass control. Key, touch and options-menu callbacks feed the
 * shared TKey and the overlay modules. The lifecycle methods stop the tick loop, sound, movie and
 * network work, and onPause saves global data unless a failed load forbids it.
 */
package net.torrario.avg.mimisuma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Modules receive this activity in their constructors and the fields are public; nearly all of
 * them stay null until initialize runs, so lifecycle methods test flagInitialize before touching
 * them.
 */
public class Avg extends Activity {
	
	// メニューの表示・破棄のメッセージ定数
	private static final int MESSAGE_MT_MENU = 101;
	/**
	 * Handler messages are first offered to tConnectStore.serviceMessage; what it declines is
	 * routed by code: MESSAGE_WHAT drives the tick loop, and the two MT codes drive the
	 * multi-touch menu.
	 */
	private static final int MESSAGE_MT_MENUWAIT = 102;
	
	private static final int MESSAGE_WHAT = 100;
	
	// UIスレッドでの定期処理時間間隔
	private static final int REPEAT_INTERVAL = 30;
	
	// UIを配置するレイアウト
	AbsoluteLayout absoluteLayout;
	

	// ゲーム内で扱うデータ
	public GlobalData globaldata;
	public LocalData localdata;
	public AlbumData albumdata;
	
	/**
	 * True only when the configured StorePackage is installed; through the environment store mode
	 * it selects between the plain and _SP variants of store strings and URLs.
	 */
	public boolean storePackageFlag;

    // 以下、各モジュールの宣言
	public TConfig tconfig;
	public TGameMenu tGameMenu;
	public TScreenStatus tScreenStatus;
	public TCanvasGamma tcanvas;
	public TMessage tMessage;
	public TLog tlog;
	public TMediaPlayer tmediaplayer;
	public TStorage tstorage;
	
	private TStorageChange tStorageChange;
	
	public TCgMode tcgmode;
	public TBgmMode tbgmmode;
	public TMemoryMode tmemorymode;
	
	public TKey tKey;

	public TScript tScript;
	/**
	 * Current state of the tick state machine; tick() compares it with TStatus constants and two
	 * literals to pick one handler per tick, and most handlers end by assigning the next phase.
	 */
	private int phase;
    /**
     * Phase to return to after a script file wait: it is stored just before moving to
     * PScriptWaitedToRead, and waitedReadScript restores it once no network error is reported, so
     * the interrupted load step runs again.
     */
    private int phaseStack;
	
	private GestureDetector gestureDetector;
    
	/**
	 * Not assigned in this class; memoryStartScript loads this file and, when the label is
	 * non-null, jumps to it.
	 */
	public String memoryScriptFile;
	public String memoryLabelName;

	public TTitleMenu ttitlemenu;
	
	public TGeneralMap tGeneralMap;
	public TMap tMap;
	
	public TSaveLoad tSaveLoad;
	
	
	public ProgressDialog progressDialog;
	
	private boolean isRestart = false;
	
	public THttp tHttp;
	public THttp2 tHttp2;
	public THttps tHttps;
	public TDownloadFiles tdownloadfiles;
	public TDownloadFiles2 tDownloadFiles2;
	
	private TConnectStore tConnectStore;
	
	private boolean useSelectFlag;
	public TSelect tSelect;
	
	public TStaffRoll tStaffRoll;
	
	public TDebug tDebug;
	
	/**
	 * Set by avgFinish; onDestroy then calls System.exit(0) after releasing modules, so the
	 * process ends as well as the activity.
	 */
	private boolean finishFlag = false;
	/**
	 * True while the 30 ms tick chain is scheduled. onResume starts a chain only when it is false,
	 * so repeated resumes cannot start a second chain, and onPause clears it so a tick already
	 * queued does not reschedule.
	 */
	private boolean isRepeat = false;

	public TMovie tmovie;
	
	public Settings settings = new Settings();
	
	public Authentication authentication = new Authentication();
	
	/**
	 * Set when global save data failed to load; while it is set, onPause skips saveGlobalData and
	 * leaves the stored data as it was.
	 */
	public boolean notSaveFinish = false;
	
	/**
	 * static 関数 avg(Context) 
	 * Context を受けとって、 Avg とキャスト
	 */
	public static Avg avg(Context context) {
		// Throws ClassCastException when the context is not an Avg, so callers must pass this
		// activity.
		return (Avg)context;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window flags and requestWindowFeature must be applied before any content is added, and
		// initialize adds the content view only later.
		super.onCreate(savedInstanceState);

		context = this;
		
		LogUtil.log("onCreate()");

		Window window = getWindow();
		// When TCanvas.adjustKindle() returns true the status bar stays visible; its height then
		// shows up in tScreenStatus.barSize.
		if (TCanvas.adjustKindle() == false) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// ステータスバーを表示させない
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// タイトルバーを表示させない
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// タイムアウトしない
		
		tcanvas = new TCanvasGamma(this);
		// Connected here, before initialize, which may ask it for an SSAID; it shares handler with
		// the tick loop.
		tConnectStore = new TConnectStore(this, handler);
		tConnectStore.connect();
		
		tStorageChange = new TStorageChange(this);

		// Set only after initialize completes in the first onWindowFocusChanged; every lifecycle
		// method guards module access with it.
		flagInitialize = false;
		
		LogUtil.log("onCreate() end");
	}
	private boolean flagInitialize;
	
	/**
	 * Builds the whole game once. Order matters: tScreenStatus must exist before readSetting fills
	 * its canvas size, settings must be read before the save data objects are sized from them, and
	 * the scaling must be computed before tcanvas.initialize and the modules receive
	 * tScreenStatus.
	 */
	private void initialize() {
		// Android 10 未満では端末IDの取得を試みる
		if(Build.VERSION.SDK_INT < 29) {
			// A SecurityException leaves imei null, which falls through to the fallbacks below.
			try {
				settings.imei = ((TelephonyManager)this.getSystemService(
					Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (SecurityException e) {
				settings.imei = null;
			}
		} else {
			settings.imei = null;
		}

		// Fallback order: an SSAID from the store connection when it reports one available,
		// otherwise the platform ANDROID_ID.
		if (settings.imei == null) {
			// 端末IDが取れない場合は以下でシリアル番号を取得
			if (tConnectStore!=null && tConnectStore.availableSsaid()) {
				settings.imei = tConnectStore.getSsaid();
			} else {
				settings.imei = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			}
		}
		// 2文字ずつ入れ替えて 0x5d で XOR する
		String inn = settings.imei;
		// Pads an odd-length ID with '{' so the pairwise swap never reads past the end; a
		// 15-character ID becomes 16 characters.
		if ((inn.length() & 1) == 1) inn += "{";
		char arg[] = new char[inn.length()];
		// Worked case: for input "ab", arg[0] becomes 'b' ^ 0x5d and arg[1] becomes 'a' ^ 0x5d.
		// The result has the padded length and is what GlobalData and LocalData receive.
		for(int i=0; i<inn.length(); i+=2) {
			arg[i] = (char)(inn.charAt(i+1) ^ 0x5d);
			arg[i+1] = (char)(inn.charAt(i) ^ 0x5d);
		}
		settings.imeienc = new String(arg);
		
		absoluteLayout = new AbsoluteLayout(this);
		tScreenStatus = new TScreenStatus();
		
		readSetting();
		
		//購入処理に関わるLoad
		((Avg)context).authentication.load();
		// A null or empty AuthenticationURL marks the game as bought and writes that to
		// preferences.
		if (settings.authenticationURL == null || settings.authenticationURL.equals("")) {
			 ((Avg) context).authentication.bought=true;
			 ((Avg) context).authentication.save();
		}

    	// Save data are sized from the flag counts read in readSetting; a tag missing from the XML
    	// leaves its count at 0.
    	globaldata = new GlobalData(settings.imeienc, 
    			settings.globalFlagSize, settings.selectFlagSize, settings.albumFlagSize, 
    			settings.memoryFlagSize, settings.kidokuFlagSize, TTitleMenu.MenuBufferCount);
    	
    	// Local data is sized for both flag groups together; for example, sizes 100 and 20 give
    	// 120.
    	localdata = new LocalData(settings.imeienc, settings.localFlagSize + settings.localFlagSize2);
    	
    	albumdata = new AlbumData(this);
    	
		// ストアパッケージがインストール済みかどうかのチェックと設定
		storePackageFlag = false;
		// A null or empty StorePackage keeps store mode 0; otherwise the mode is 1 only when the
		// package manager knows the package.
		if (settings.storePackage != null && !settings.storePackage.equals("")) {
			storePackageFlag = isInstallPackage(settings.storePackage);
		}
		globaldata.environment.setStoreMode(storePackageFlag ? 1 : 0);
		
		int w = tcanvas.getWidth();
		int h = tcanvas.getHeight();
		// Any canvas that is not 4:3 counts as wide. Integer division is used: a 432-high canvas
		// compares 432/3*4 = 576 with its width, so an 800x432 canvas is wide.
		tScreenStatus.wide = ((tScreenStatus.canvasHeight/3*4) != tScreenStatus.canvasWidth);
		// Scales to fit the height first and falls back to the width if that overflows. Example:
		// an 800x432 canvas in a 1280x720 view gives 720/432 ≈ 1.667, and 800*1.667 = 1333 > 1280,
		// so the factor becomes 1280/800 = 1.6; the surface is 1280x691, left 0, top (720-691)/2 =
		// 14.
		tScreenStatus.magnification = (float)h / (float)tScreenStatus.canvasHeight;
		if ((int)(tScreenStatus.canvasWidth*tScreenStatus.magnification) > w) {
			tScreenStatus.magnification = (float)w / (float)tScreenStatus.canvasWidth;
		}
		// For 854x480 and 800x480 views showing a wide 432-high canvas, these fixed factors
		// replace the computed one.
		if (w == 854 && h == 480 && tScreenStatus.canvasHeight == 432 && tScreenStatus.wide) tScreenStatus.magnification = 1.112f;
		if (w == 800 && h == 480 && tScreenStatus.canvasHeight == 432 && tScreenStatus.wide) tScreenStatus.magnification = 1.04167f;
		tScreenStatus.surfaceWidth = (int)(tScreenStatus.canvasWidth * tScreenStatus.magnification);
		tScreenStatus.surfaceHeight = (int)(tScreenStatus.canvasHeight * tScreenStatus.magnification);
		// Centres the scaled surface and splits the leftover pixels between both sides; integer
		// division drops an odd leftover pixel.
		tScreenStatus.left = (w - tScreenStatus.surfaceWidth) / 2;
		tScreenStatus.top = (h - tScreenStatus.surfaceHeight) / 2;
		tScreenStatus.density = getResources().getDisplayMetrics().density;
		// Difference between the full display height and the canvas view height; it is 0 when the
		// view fills the display.
		tScreenStatus.barSize = getResources().getDisplayMetrics().heightPixels - tcanvas.getHeight();
		LogUtil.log("displayMetrics.heightPixels:"+h);
		LogUtil.log("tScreenStatus.canvasHeight:"+tScreenStatus.canvasHeight);
		LogUtil.log("tScreenStatus.magnification:"+tScreenStatus.magnification);
		LogUtil.log("tScreenStatus.surfaceWidth:"+tScreenStatus.surfaceWidth);
		LogUtil.log("tScreenStatus.surfaceHeight:"+tScreenStatus.surfaceHeight);
		LogUtil.log("tScreenStatus.left:"+tScreenStatus.left);
		LogUtil.log("tScreenStatus.top:"+tScreenStatus.top);
		
		tstorage = new TStorage(this, settings.storagePath);
		
		// tcanvas is initialized with the finished tScreenStatus before the UI modules below are
		// built on the same object.
		tcanvas.initialize(tScreenStatus);
		tlog = new TLog(this, absoluteLayout, tScreenStatus);
		tconfig = new TConfig(this, absoluteLayout, tScreenStatus);
		tcgmode = new TCgMode(this, absoluteLayout, tScreenStatus);
		tbgmmode = new TBgmMode(this, absoluteLayout, tScreenStatus);
		tmemorymode = new TMemoryMode(this, absoluteLayout, tScreenStatus);
		tHttp = new THttp(this, absoluteLayout);
		tHttp2 = new THttp2(this, absoluteLayout);
		tHttps = new THttps(this);
		tKey = new TKey(tScreenStatus);
		// TKey is the gesture listener, so onTouchEvent feeds both raw events and detected
		// gestures into it.
		gestureDetector = new GestureDetector(tKey);
		
		tmovie = new TMovie(this, absoluteLayout, tScreenStatus);
		tmediaplayer = new TMediaPlayer(this);

		// Starting phase; the global-data check below may replace it with PGlobalSavedataFailWait.
		phase = TStatus.PScriptStart;
		ttitlemenu = new TTitleMenu(this);
		tMessage = new TMessage(this, tScreenStatus);
		tScript = new TScript(this);
		tSaveLoad = new TSaveLoad(this, tScreenStatus, absoluteLayout);
		tSelect = new TSelect(this);
		tStaffRoll = new TStaffRoll(this, settings.staffRollColor);
		tMap = new TMap(this);
		tGeneralMap = new TGeneralMap(this);
		tcanvas.initializeIconView();
		
		tDownloadFiles2 = new TDownloadFiles2(this);
		
		// Adds the shared layout that every module above received, sized to fill the window.
		addContentView(absoluteLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		// A file named testfile in storage turns on debugFlag and the debug overlay.
		if (tstorage.checkFile("testfile")) {
			debugFlag = true;
			tDebug = new TDebug(context, absoluteLayout);
		}
		
		// On a failed load the game parks in PGlobalSavedataFailWait, whose handler does nothing,
		// while delGlobalData's dialogs lead to deletion or exit. Saving is skipped both below
		// and, through notSaveFinish, in onPause.
		if(!tstorage.loadGlobalData()) {
			phase = TStatus.PGlobalSavedataFailWait;
			delGlobalData();
		}

		// Reapplied after loading: when the package is absent the mode is forced to 0; otherwise
		// the loaded value stands.
		if(!storePackageFlag) globaldata.environment.setStoreMode(0);
		if (phase != TStatus.PGlobalSavedataFailWait){
			tstorage.saveGlobalData();
		}

		// 各音量の読み込み
		tmediaplayer.setVolume(0, globaldata.environment.getBGMVolume());
		// Channel 0 takes the BGM volume and is the channel the BGM play and stop calls in this
		// class use; channels 1 to 4 take the SE volume and channel 5 the voice volume.
		tmediaplayer.setVolume(1, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(2, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(3, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(4, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(5, globaldata.environment.getVoiceVolume());

		tScript.loadInitialScript();
		

	}
	
	/**
	 * Set to this activity in onCreate; dialogs and the avg() casts use it.
	 */
	private Context context;

	/**
	 * Defers initialize to the first focus callback. The explicit onResume call then starts the
	 * tick loop, because the framework's own onResume ran while flagInitialize was false and
	 * skipped its guarded block.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!flagInitialize) {
			super.onWindowFocusChanged(hasFocus);
			
			initialize();
			
			flagInitialize = true;
			onResume();
		}
		
		WindowManager wm = getWindowManager();
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		LogUtil.log("onRestart()");
		
		isRestart = true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LogUtil.log("onStart()");
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		LogUtil.log("onResume()");
		
		// Runs only after initialize; before that the module fields are null.
		if(flagInitialize) {
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
			
			// Replays the BGM recorded by the last onPause with its saved count; while no filename
			// has been recorded, no BGM starts.
			if (bgmFilename != null) {
				tmediaplayer.play(0, bgmFilename, false, bgmCount);
			}
			
			if (!isRepeat) {
				isRepeat = true;

				// UIスレッド定期処理メッセージ発行
				Message message = new Message();
				// Starts the tick chain; each later tick is posted by handleMessage itself.
				message.what = MESSAGE_WHAT;
				handler.sendMessageDelayed(message, REPEAT_INTERVAL);
			}

			isRestart = false;
		}		
	}
	
	private boolean mesOffFlag;	// メッセージ非表示フラグ
	private String bgmFilename;
	private int bgmCount;
	
	@Override
	protected void onPause() {
		/*
		 * IMPORTANT:
		 * 当クラスのフィールド変数にアクセスする場合、フラグチェックを忘れずにすること。
		 */
		super.onPause();
		
		LogUtil.log("onPause()");
				
		// Stopping the loop needs no flag check: isRepeat = false stops a running tick from
		// rescheduling, and removeMessages drops the queued one.
		isRepeat = false;
		handler.removeMessages(MESSAGE_WHAT);

		// マルチタッチメニューのメッセージを外す
		mtmenu.removeMultiTouchMenuMessage();
		
		if(flagInitialize) {
			if(!notSaveFinish) tstorage.saveGlobalData();
			tmovie.stop();
			// The BGM file and count are read before stopall so onResume can restart the same
			// track.
			bgmFilename = tmediaplayer.getFilenamePlayingBGM();
			bgmCount = tmediaplayer.getCountPlayingBGM();
			tmediaplayer.stopall(false);
			tstorage.destroy();
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		LogUtil.log("onStop()");
		// Repeats the shutdown from onPause, without saving or recording the BGM.
		if (flagInitialize) {
			tmovie.stop();
			tmediaplayer.stopall(false);
			tstorage.destroy();
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LogUtil.log("onDestroy()");
		
		if(flagInitialize) {
			// tmovie is nulled here; periodicTick and onKeyDown both test it for null.
			tmovie.destroy();
			tmovie = null;
			
			tmediaplayer.stopall(false);
			tstorage.destroy();
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
			
		}

		// サービス終了
		tConnectStore.disconnect();

		// 終了フラグが立っていればプロセスファイナライズ
		if (finishFlag)
		{
			// プロセス終了
			System.exit(0);
		}
	}
	
	// ビュー階層の画像参照を再帰的に外す
	public static final void cleanupView(View view) {
		// Detaches drawables from a view tree, depth first. ImageButton is tested before ImageView
		// because it is a subclass of ImageView; every view loses its background, and ViewGroups
		// recurse into each child.
		if (view instanceof ImageButton) {
			LogUtil.log("ImageButton");
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			LogUtil.log("ImageView");
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			LogUtil.log("SeekBar");
			SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				LogUtil.log("i:" + i);
				cleanupView(vg.getChildAt(i));
			}
		}
	}
	
	
	/**
	 * UIスレッドで定期処理メソッドを発行
	 */
	private Handler handler = new Handler() {	// ハンドラー作成
		// Only messages that tConnectStore does not consume reach the tick or multi-touch
		// handling. A MESSAGE_WHAT that arrives after onPause finds isRepeat false and ends the
		// chain.
		@Override
		public void handleMessage(Message msg) {
			if(!tConnectStore.serviceMessage(msg)) {
				// Any other code goes to the multi-touch menu, which acts only on its two codes.
				if (msg.what != MESSAGE_WHAT) {
					mtmenu.multiTouchMessage(msg);
				} else if (isRepeat){
					// マルチタッチメニュー表示待ち処理
					mtmenu.multiTouchWaitMessage();
					
					// 各種定期処理
					periodicTick();
					
					// ２度目以降定期処理メッセージ発行
					Message message = handler.obtainMessage(MESSAGE_WHAT);
					if(message==null){
						message = new Message();
						message.what = MESSAGE_WHAT;
					}
					// nowait is set by tickScript during skip; it makes the next tick run at once
					// instead of after 30 ms and is cleared after one use, so skip mode runs ticks
					// back to back.
					handler.sendMessageDelayed(message, nowait? 0: REPEAT_INTERVAL);
					nowait = false;
				}
			}
		}
	};
    public boolean nowait;

    // マルチタッチメニュー管理クラス
    MultiTouchMenu mtmenu = new MultiTouchMenu();
    /**
     * Turns a two-finger touch into opening the options menu. The flag set when the gesture starts
     * makes every tick discard key and touch input until the delayed messages have been handled,
     * so the gesture does not also act as game input.
     */
    class MultiTouchMenu {
    	// マルチタッチ検知中を表すフラグ
    	private boolean multitouch = false;
    	
    	// マルチタッチメニュー用受信メッセージ処理
    	private void multiTouchMessage(Message msg) {
			// MESSAGE_MT_MENU, sent 100 ms after the gesture, opens the options menu;
			// MESSAGE_MT_MENUWAIT, sent at 500 ms, ends the discard period.
			if      (msg.what == MESSAGE_MT_MENU) {
				// マルチタッチメニューの表示
				openOptionsMenu();
			}
			else if (msg.what == MESSAGE_MT_MENUWAIT) {
				multitouch = false;
			}
    	}
    	
    	// マルチタッチメニュー用定期処理
    	// イベントを表示前に削除する
    	private void multiTouchWaitMessage() {
			// Called every tick; while multitouch is set it wipes tKey, and it clears the flag
			// itself once neither menu message is queued.
			if (multitouch) {
				avg(context).tKey.clear();
				avg(context).tKey.clearKeyCode();
				// メッセージを受け取ったらタッチ情報を削除する。
				// マルチタッチメニュー表示中のときメッセージがなくなるまで消す
				if (!isMultiTouchMessage()) {
					multitouch = false;
				}
			}
    	}
    	
    	// マルチタッチメニュー用メッセージ存在チェック
    	private boolean isMultiTouchMessage() {
			boolean isMultiTouchMessage = false;
			isMultiTouchMessage |= handler.hasMessages(MESSAGE_MT_MENUWAIT);
			isMultiTouchMessage |= handler.hasMessages(MESSAGE_MT_MENU);
			return isMultiTouchMessage;
    	}
    	
		// マルチタッチメニューを開く
		private void openMultiTouchMenu() {
			// 2重操作はさける
			if (!isMultiTouchMessage() || tGameMenu == null || !avg(context).tGameMenu.getVisibility()) {
				// Reached when no menu message is pending, when there is no game menu, or when it
				// is hidden. A repeat gesture is ignored only while messages are queued and the
				// menu is showing.
				multitouch = true; // マルチタッチのフラグが立っている間はキャンセル
				Message msg;
				// マルチタッチ有効中に表示するため少し遅延
				msg = handler.obtainMessage(MESSAGE_MT_MENU);
				if(msg==null){
					msg = new Message();
					msg.what = MESSAGE_MT_MENU;
				}
				// Timing example: for a gesture at time t, the menu opens at t+100 ms and input
				// discarding ends at t+500 ms, when MENUWAIT clears the flag.
				handler.sendMessageDelayed(msg, 100);
				// マルチタッチ無効のタイミングを設定
				msg = handler.obtainMessage(MESSAGE_MT_MENUWAIT);
				if(msg==null){
					msg = new Message();
					msg.what = MESSAGE_MT_MENUWAIT;
				}
				handler.sendMessageDelayed(msg, 500);
			}
		}
		
		// マルチタッチメニュー用メッセージの削除
		private void removeMultiTouchMenuMessage() {
			// Called from onPause, so a queued menu open does not fire while the activity is
			// paused.
			handler.removeMessages(MESSAGE_MT_MENU);
			handler.removeMessages(MESSAGE_MT_MENUWAIT);
		}
    }
    
	/**
	 *  定期処理＝各種スレッドとかのtick;
	 */
	private int reopenPack = 0;
	/**
	 * One engine tick. Once the storage watcher reports a change, the pack is reopened and global
	 * data reloaded a single time (reopenPack goes from 1 to 2). Module ticks then form a chain
	 * where the first one returning true takes the whole tick: tHttp, tHttp2, tHttps, then tmovie.
	 * Only when all return false do the game logic, debug overlay, canvas and media player tick.
	 */
	private void periodicTick() {

		if (tStorageChange.isChanged()) {

			if(reopenPack==1) {
				tstorage.openPack();
				tstorage.loadGlobalData();
				reopenPack = 2;
			}

	    	// モジュールのチック
			if (!tHttp.tick(phase)) {

				if (!tHttp2.tick()) {
					if (!tHttps.tick()) {
						if (tmovie==null || !tmovie.tick()) {
							tick();
							if(tDebug!=null) tDebug.statusRender();
					    	tcanvas.tick();
					    	tmediaplayer.tick();
						}
					}
				}
			}
    		
		} else {
			// While isChanged() is false nothing else ticks; change() is called and reopenPack is
			// set to 1 so the first tick that sees a change reopens the pack.
			tStorageChange.change();
			reopenPack = 1;
		}
	}
	
	/**
	 * Game logic for one tick in three stages: DPAD shortcuts for skip and auto, then one handler
	 * chosen by phase unless a wipe is running, then DPAD toggles for the log and message window.
	 * While tDownloadFiles2.tick returns true, none of these stages run.
	 */
	private void tick() {
		if (tDownloadFiles2.tick()) {
			// データ取得中
		} else {
			// Shortcuts apply only in phases from PScriptInitialStart up to, but not including,
			// PWaitLast, with the message window shown, config closed and the game menu enabled.
			// Each shortcut clears tKey, so one press cannot trigger two shortcuts in the same
			// tick.
			if (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast && !isMesOffFlag() && (tconfig==null || !tconfig.getVisible()) && isGameMenuEnabled()) {
				if(!getSkipFlag()&&tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT) {
					setSkipFlag(true);
					setAutoFlag(false);
					tcanvas.setIconMode(1);
					tKey.clear();
					tKey.clearKeyCode();
				}
				if(!getAutoFlag()&&tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT) {
					setSkipFlag(false);
					setAutoFlag(true);
					tcanvas.setIconMode(2);
					tKey.clear();
					tKey.clearKeyCode();
				}
				// Centre cancels skip or auto; when neither is active the key is left for the
				// phase handler, for example to end a key wait.
				if((getSkipFlag()||getAutoFlag())&&tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER) {
					setSkipFlag(false);
					setAutoFlag(false);
					tcanvas.setIconMode(0);
					tKey.clear();
					tKey.clearKeyCode();
				}
			}
			// While tcanvas runs a wipe, no phase handler runs, so script and message state stay
			// frozen until the transition ends.
			if (!tcanvas.isWipe()) {
				// A file download owns the tick until tdownloadfiles.tick returns false; its
				// return phase is then restored and the downloader released.
				if (phase == TStatus.PDownloadFilesTick) {
					if(!tdownloadfiles.tick()) {
						phase  = tdownloadfiles.getReturnPhase();
						tdownloadfiles = null;
					}
				} else
				if(tlog.tick()){
					;
				} else if(tconfig.tick()){
					;
				} else if(isMesOffFlag()){
					;
				} else {
					// Each branch runs one phase's handler, and most of them set the next phase.
					// For example, PTitleStart starts the title menu in mode 0 and
					// PTitleMemoryModeReturn in mode 1, and both move to PTitleTick.
					if (phase == TStatus.PScriptInitialStart) {
						initialStartScript();
					} else if (phase == TStatus.PScriptLoadStart) {
						loadStartScript();
					} else if (phase == TStatus.PScriptLoad) {
						loadScript();
					} else if (phase == TStatus.PScriptMemoryStart) {
						memoryStartScript();
					} else if (phase == TStatus.PScriptStart) {
						startScript();
					} else if (phase == TStatus.PScriptWaitedToRead) {
						waitedReadScript();
					} else if (phase == TStatus.PScriptTick) {
						tickScript(tKey);
					} else if (phase == TStatus.PTitleStart) {
						ttitlemenu.start(0);
						phase = TStatus.PTitleTick;
					} else if (phase == TStatus.PTitleMemoryModeReturn) {
						ttitlemenu.start(1);
						phase = TStatus.PTitleTick;
					} else if (phase == TStatus.PTitleTick) {
						ttitlemenu.tick(tKey);
					} else if (phase == TStatus.PSaveLoadTick) {
						tSaveLoad.tick();
					} else if (phase == TStatus.PSelectTick) {
						tSelect.tick(tKey);
					} else if (phase == TStatus.PMapTick) {
						tMap.tick(tKey);
					} else if (phase == TStatus.PMapEnd) {
						tMap.end();
					} else if (phase == TStatus.PGeneralMapTick) {
						tGeneralMap.tick(tKey);
					} else if (phase == TStatus.PGeneralMapEnd) {
						tGeneralMap.end();
					} else if (phase == TStatus.PWaitTick) {
						tickWait(tKey);
					} else if (phase == TStatus.PWait2Tick) {
						tickWait2(tKey);
					} else if (phase == TStatus.PKeyWaitTick) {
						tickKeyWait(tKey);
					} else if (phase == TStatus.PSEWaitTick) {
						tickSEWait(tKey);
					} else if (phase == TStatus.PMessageRestart) {
						tMessage.restartMessage();
					} else if (phase == TStatus.PMessageTick) {
						tMessage.tickMessage(tKey);
					} else if (phase == TStatus.PMessageWait) {
						tMessage.tickMessageWait(tKey);
					} else if (phase == TStatus.PStaffRollTick) {
						tStaffRoll.tick(tKey);
					} else if (phase == 35) {
						authenticationWait();
					} else if (phase == 36) {
						authenticationFailWait();
					} else if (phase == TStatus.PGlobalSavedataFailWait) {
						globalSavedataFailWait();
					}
				}
			}
			// Runs even during a wipe. In script phases or PSelectTick, DOWN opens the log and UP
			// hides the message window; once the window is hidden, any of the five DPAD keys
			// restores it, and the key is consumed.
			if ((tconfig==null || !tconfig.getVisible()) && isGameMenuEnabled()) {
				if (!isMesOffFlag()) {
					if (phase == TStatus.PSelectTick || (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast)) {
						if(!tlog.getVisible() && tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN){
							tlog.show();
							tKey.clear();
							tKey.clearKeyCode();
						}
						if (tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP) {
							if(tMessage.meswin.getVisible()) {
								setMesOffFlag(true);
								tMessage.meswin.setVisible(false);
							}
							tKey.clear();
							tKey.clearKeyCode();
						}
					}
				} else {
					if(	tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER || 
						tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT || 
						tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT || 
						tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP ||
						tKey.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN ) {
						setMesOffFlag(false);
						tMessage.meswin.setVisible(true);
						tKey.clear();
						tKey.clearKeyCode();
					}
				}
			}
		}
	}
	
	// フェーズ
	public void setPhase(int phase) {
		this.phase = phase;
	}
	public int getPhase() {
		return this.phase;
	}
	/**
	 * Records the current phase as the one waitedReadScript returns to.
	 */
	public void setPhaseStack() {
		this.phaseStack = phase;
	}
    
    // スキップするかどうか
    private boolean skipFlag;
    // 自動表示かどうか
    private boolean autoFlag;
    
    private boolean memorymodeFlag;
    private boolean gamemenuEnabled;
	
	/**
	 * Resets everything a running script may have set: the skip, auto and hidden-window flags and
	 * the icon, menu enable, maps, staff roll, selection, sound, background and CG images, the
	 * saved message and voice, and the log. Callers in this class follow it with PTitleStart.
	 */
	public void cleanScript() {
		// スクリプト状態の初期化
		// スキップフラグ・オートフラグの解除
		setSkipFlag(false);
		setAutoFlag(false);
		tcanvas.setIconMode(0);
		setMesOffFlag(false);
		memorymodeFlag = false;
		tHttp.cancel(false);
		tMap.hide();
		tGeneralMap.hide();
		setGameMenuEnabled(false);
		tStaffRoll.hide();
		tSelect.destroy();
		tMessage.meswin.setVisible(false);
		tMessage.meswin.setMode(TMessage.Message.ModeWindow);
		
		//サウンドの停止
		tmediaplayer.stopall(true);
		
		//画像ファイルの解放
		tcanvas.destroyBGImage();
		tcanvas.destroyCGImage();
		
		//localdataの文字列|ボイスの初期化
		localdata.script.setMessage("");
		localdata.script.setMessageMode(0);
		localdata.script.setVoice(null);

		tlog.clear();
		tcanvas.clearStringArray();
		tcanvas.clearStringArrayMes();
	}
	
	/**
	 * Unlike the other load steps, a failed load here goes straight to the title instead of
	 * waiting for the file.
	 */
	private void initialStartScript(){
		if(tScript.loadScript(settings.startupScript)){
			phase = TStatus.PScriptStart;
		}else{
		// スクリプトファイルが存在しないならタイトルへ
			cleanScript();
			phase = TStatus.PTitleStart;
		}
	}

	private void loadStartScript(byte src[], int index) {
	}

	/**
	 * Restores a saved game: it reloads the script named in the saved status, resumes at its
	 * counter, restores the message window mode and, depending on settings, the saved text, then
	 * the BGM and images, and finally calls setWipe(2, null, 0).
	 */
	private void loadStartScript() {
		if (tScript.loadScript(localdata.script.getStatus().getName())) {
		
			tScript.setScriptCounter(localdata.script.getStatus().getCounter());
		
			int messageMode = localdata.script.getMessageMode();
			String message = null;
			tMessage.meswin.setMode(messageMode);
			tMessage.meswin.clearString();
		
			// With ScriptLoadType 1 the saved text is always restored; with 0 it is restored only
			// in novel mode. Restored text goes straight into the window, followed by a key wait.
			if (settings.scriptLoadType == 1 || messageMode == TMessage.Message.ModeNovel) {
				message = localdata.script.getMessage();
				if (message != null) {
					tMessage.meswin.setString(message);
					tMessage.meswin.flashChar();
					tMessage.meswin.setKeyWait2();
				}
			}
		
			// A null or empty saved BGM stops channel 0 instead of playing.
			String bgm = localdata.script.getBGM();
			if (bgm != null && !bgm.equals("")) {
				tmediaplayer.play2(0, bgm, true, localdata.script.getBGMCount());
			} else {
				tmediaplayer.stop(0, true);
			}
		
			tcanvas.reloadBGImage();
			tcanvas.reloadCGImage();

			tcanvas.setWipe(2, null, 0);

			// Next phase: type 0 waits on the message only in novel mode, and type 1 waits
			// whenever text was restored; otherwise the script resumes ticking. For example, type
			// 1 in window mode with saved text goes to PMessageWait.
			if (settings.scriptLoadType == 0) {
				if (messageMode == TMessage.Message.ModeNovel) {
					phase = TStatus.PMessageWait;
				} else {
					phase = TStatus.PScriptTick;
				}
			} else {
				if (message != null) {
					phase = TStatus.PMessageWait;
				} else {
					phase = TStatus.PScriptTick;
				}
			}
			
			setGameMenuEnabled(true);
			tKey.clear();
			tKey.clearKeyCode();
			
		} else {
			// スクリプトファイルの読み込み待ちへ
			phaseStack = phase;
			// A false return means the file is not available yet; PScriptLoadStart is stacked, so
			// this load is retried after the wait.
			phase = TStatus.PScriptWaitedToRead;
		}
	}

	/**
	 * Loads the file named in localdata's status and resumes at its counter; unlike
	 * loadStartScript, it restores no window, sound or image state.
	 */
	private void loadScript() {
		if (tScript.loadScript(localdata.script.getStatus().getName())) {

			tScript.setScriptCounter(localdata.script.getStatus().getCounter());

			phase = TStatus.PScriptTick;
			tKey.clear();
			tKey.clearKeyCode();

		} else {
			// スクリプトファイルの読み込み待ちへ
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead;
		}
	}

	/**
	 * Loads memoryScriptFile, jumps to memoryLabelName when one is set, and sets memorymodeFlag,
	 * which cleanScript clears again.
	 */
	private void memoryStartScript(){
		if (tScript.loadScript(memoryScriptFile)) {
			if (memoryLabelName != null) {
				tScript.gotoLabelorFile(memoryLabelName);
			}
			phase = TStatus.PScriptTick;
			memorymodeFlag = true;
			setGameMenuEnabled(true);
			tKey.clear();
			tKey.clearKeyCode();
		} else {
			// スクリプトファイルの読み込み待ちへ
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead;
		}
	}
	
	public boolean isSelectFlag() {
		return useSelectFlag;
	}
	public boolean isMemorymodeFlag() {
		return memorymodeFlag;
	}
	
	private void startScript(){
		setGameMenuEnabled(true);
		phase = TStatus.PScriptTick;
	}

	/**
	 * Resolves PScriptWaitedToRead each tick. With no tHttp error it restores the stacked phase,
	 * which retries the load; otherwise it shows a dialog and moves to PWaitedToDialog, so this
	 * branch does not open another dialog on the next tick.
	 */
	private void waitedReadScript() {
		if(tHttp.getErrorStatus()==THttp2.StatusNoError) {
			// 通信エラーが起きていない
			phase = this.phaseStack;
		} else {
			// 通信エラーが起きた時は、ダイアログを表示して、タイトルに戻る
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setMessage("タイトル画面に戻ります");
			ad.setPositiveButton("確認", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					cleanScript();
					phase = TStatus.PTitleStart;
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cleanScript();
					phase = TStatus.PTitleStart;
				}
			});
			ad.setCancelable(true);
			ad.create().show();
			phase = TStatus.PWaitedToDialog;
		}
	}
	
	private boolean memoryStartScript(String filename){
		setGameMenuEnabled(true);
		return true;
	}

	/**
	 * The script runs only when the game menu, config and save/load screens are all closed, so it
	 * pauses underneath them.
	 */
	private void tickScript(TKey tKey) {
		if(	(tGameMenu==null || !tGameMenu.getVisibility()) && //GameMenuが開かれていなくて
			(tconfig==null || !tconfig.getVisible()) && //Configが開かれていないのと
			(tSaveLoad==null || !tSaveLoad.getVisible())) { //セーブファイル選択が開かれていない時 
			tScript.tick();
			// If the script started loading a file during this tick, the phase is parked so that
			// waitedReadScript later returns to PScriptTick.
			if (tScript.isLoading()) {
				phaseStack = phase;
				phase = TStatus.PScriptWaitedToRead;
			}
			if (isSkip()) {
				nowait = true;
			}
		}
	}
	
	public void setInitScriptTick() {
		phase = TStatus.PScriptTick;
	}
	
	
	/**
	 * scriptWaitTimer is compared with System.currentTimeMillis, so it holds an absolute end time;
	 * the wait ends when that time passes or Centre is pressed, and the key is not cleared here.
	 */
	private void tickWait(TKey tKey) {
		
		// エフェクト無効時・スキップ中は待機しない
		if (!globaldata.environment.getEffectMode() || isSkip()) {
			setInitScriptTick();
		} else {
			if (tScript.scriptWaitTimer <= System.currentTimeMillis() ||
					tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				
				setInitScriptTick();				
			}
		}
	}
	
	/**
	 * Same wait, but it ignores effect mode and skip, so it always waits for the timer or Centre.
	 */
	private void tickWait2(TKey tKey) {
		if (tScript.scriptWaitTimer <= System.currentTimeMillis() ||
				tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
	
			setInitScriptTick();
		}
	}
	
	/**
	 * Time at which the current key wait began; auto mode measures its delay from here.
	 */
	private long autoTimer;
	
	public void startKeyWait(){
		autoTimer = System.currentTimeMillis();
		phase = TStatus.PKeyWaitTick;
	}

	private void tickKeyWait(TKey tKey) {
		// The auto advance delay is (2 - autoSpeed) seconds and also waits for the voice to
		// finish: speed 0 waits 2000 ms, speed 1 waits 1000 ms, and speed 2 advances at the first
		// tick with no voice playing.
		if (isAuto() &&
				autoTimer + (2 - globaldata.environment.getAutoSpeed()) * 1000 <
				System.currentTimeMillis() && !tmediaplayer.isPlayingVoice()) {	
			localdata.script.setVoice(null);
			setInitScriptTick();
		}
		// Centre or skip advances at once, cutting any playing voice and clearing the saved voice;
		// if the auto branch also fired this tick, both set the same phase.
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			if (tmediaplayer.isPlayingVoice()) tmediaplayer.stopVoice(false);
			localdata.script.setVoice(null);
			setInitScriptTick();
			tKey.clear();
			tKey.clearKeyCode();
		}
	}
	
	public void startSEWait() {
		phase = TStatus.PSEWaitTick;
		// Clears any pending key so that a press already recorded does not end the SE wait at
		// once.
		tKey.clearKeyCode();
	}
	
	/**
	 * The SE wait ends by itself once no SE is playing; Centre or skip stops the SE and ends the
	 * wait early.
	 */
	private void tickSEWait(TKey tKey) {
		if (!tmediaplayer.isPlayingSE()) {
			setInitScriptTick();
		} else {
			if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
					isSkip()) {
				if (tmediaplayer.isPlayingSE()) tmediaplayer.stopSE(false);
				
				setInitScriptTick();				
			}
		}
		
	}
	
	private void authenticationWait() {
		if(((Avg) context).authentication.bought) {
			phase = 45;
		} else {
			phase = 45;
		}
	}

	private void authenticationFailWait() {
		
	}
	
	// スキップフラグの設定
	public void setSkipFlag(boolean flag) {
		// Skip and auto exclude each other: turning one on clears the other, while turning one off
		// leaves the other unchanged.
		skipFlag = flag;
		if(skipFlag) autoFlag=false;
	}
	public boolean getSkipFlag() {
		return this.skipFlag;
	}

	public boolean isSkip() {
		// Skip also counts as active during a long press or long move reported by TKey, without
		// setting skipFlag.
		return skipFlag || tKey.getStatus() == TKey.S_LongPress || tKey.getStatus() == TKey.S_LongMove;
	}
	
	public void setAutoFlag(boolean flag) {
		autoFlag = flag;
		if(autoFlag) skipFlag=false;
	}
	public boolean getAutoFlag() {
		return autoFlag;
	}
	
	public boolean isAuto() {
		return autoFlag;
	}
	
	public void setGameMenuEnabled(boolean flag) {
		gamemenuEnabled = flag;
	}
	public boolean isGameMenuEnabled() {
		return gamemenuEnabled;
	}
	
	public void setMesOffFlag(boolean flag) {
		mesOffFlag = flag;
		// This range includes PWaitLast, unlike the shortcut check in tick. Hiding the window
		// clears the icon; showing it restores icon 1 for skip or 2 for auto, and with neither set
		// the icon is left unchanged.
		if(phase>=TStatus.PScriptInitialStart && phase<=TStatus.PWaitLast) {
			if(!flag) {
				if(getSkipFlag()) {
					tcanvas.setIconMode(1);
				} else if (getAutoFlag()) {
					tcanvas.setIconMode(2);
				}
			} else {
				tcanvas.setIconMode(0);
			}
		}
	}
	public boolean isMesOffFlag() {
		return mesOffFlag;
	}
	
	// TGameMenuタッチ関係
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LogUtil.log("onCreateOptionsMenu");
		
		// The game menu is built once from the first Menu the framework supplies and reused after
		// that.
		if(tGameMenu==null) {
			tGameMenu = new TGameMenu(this);
			tGameMenu.initialize(menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		LogUtil.log("onPrepareOptionsMenu");
		
		if(tGameMenu!=null) {
			tGameMenu.onPrepareOptionsMenu(menu);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtil.log("onOptionsItemSelected");
		
        // Items the game menu does not handle fall through to the default handling.
        return (tGameMenu!=null && tGameMenu.onOptionsItemSelected(item)) ? true : super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onOptionsMenuClosed(Menu menu) {
    	LogUtil.log("onOptionsMenuClosed");
		
    	// tGameMenu is created in onCreateOptionsMenu, which runs before any options menu can be
    	// shown and closed.
    	tGameMenu.onOptionsMenuClosed(menu);
	}

	// KeyEvent関連
    private boolean backKeyFlag = false;
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;
		
		// Auto-repeat events are swallowed, except Back, which returns false so the framework
		// still sees its repeats; only the first press changes state.
		if (event.getRepeatCount() > 0) {
			// キーを押し続けている場合は処理しない（バックキー以外は消費する）
			return keyCode != KeyEvent.KEYCODE_BACK;
		}
		
		backKeyFlag = false;
		
		switch (keyCode) {	
		// Back closes the topmost overlay in this priority order: debug, log, config, save/load,
		// movie. backKeyFlag stays true only when something was closed, which tells onKeyUp not to
		// treat the release as an exit request.
		case KeyEvent.KEYCODE_BACK:
			backKeyFlag = true;
			if(tDebug!=null && tDebug.getVisibility()) {
				tDebug.back();
			} else if (tlog != null && tlog.getVisible()) {
				tlog.hide();
			} else if (tconfig != null && tconfig.getVisible()) {
				tconfig.hide();
			} else if (tSaveLoad != null && tSaveLoad.getVisible()) {
				tSaveLoad.hide();
			} else if (tmovie != null && tmovie.isPlaying()) {
				tmovie.stop();
			} else {
				backKeyFlag = false;
			}
			break;

		default:
			result = super.onKeyDown(keyCode, event);
		break;
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// A Back release not consumed by onKeyDown counts only when it was held under 500 ms; a
		// longer press does nothing and returns false. On the title screen Back is handed to the
		// title menu through tKey; elsewhere an exit confirmation appears whose positive button
		// calls avgFinish.
		if (keyCode == KeyEvent.KEYCODE_BACK && !backKeyFlag) {
			 if (event.getEventTime() - event.getDownTime() < 500)
			 {
				if(phase == TStatus.PTitleTick) {
					tKey.setKeyCode(KeyEvent.KEYCODE_BACK);					
				} else {
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
					ad.setMessage("ゲームを終了しますか");
					ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							// 終了
							avgFinish();
						}
					});
					ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					ad.setCancelable(true);
					ad.create().show();
				}
			}
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// ACTION_MASK strips the pointer index. A pointer going up while the event still holds two
		// pointers means exactly two fingers were down, which opens the multi-touch menu.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_UP: // 1つ目の指が離れた時のイベントを取得したら
			// ２つ目の指があるなら
			if (event.getPointerCount() == 2) {
				mtmenu.openMultiTouchMenu();
			}
			break;
		}
		
		// Any touch hides a visible game menu before the touch itself is processed.
		if (tGameMenu != null) {
			if (tGameMenu.getVisibility()) {
				tGameMenu.hide();
			}
		}
		
		gestureDetector.onTouchEvent(event);
		tKey.onTouchEvent(event);

		// Returns true for every event so the activity keeps receiving the rest of each gesture.
		return true;
	}
	
	class ClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {

			// Buttons are told apart by vertical position in 64-pixel rows: a top from 0 to 63 is
			// row 0, which finishes the game, and other rows do nothing.
			switch (((Button) v).getTop() / 64) {
			case 0:
				avgFinish();
				break;
			}
		}
	}
	
	public boolean debugFlag;
	
	
	//_____________________________________________________________________________________
	//ここから 購入系処理
	private boolean isInstallPackage(String packageName) {
		boolean isInstall = false;

		try {
			PackageManager pm = getPackageManager();
			// getApplicationInfo throws NameNotFoundException for an unknown package, which leaves
			// the result false.
			pm.getApplicationInfo(packageName, 0);
			isInstall = true;
		} catch (PackageManager.NameNotFoundException e) {
			// NOP
		}
		return isInstall;

	}

	//　XMLからの、設定読み込み
	private void readSetting() {
		// Walks every element of res/xml/xml_setting and copies the text of recognised tags into
		// settings and tScreenStatus; unknown tags are ignored, and a repeated tag keeps its last
		// value. A boolean is true only for the exact text "true". Numbers go through
		// Integer.parseInt, so non-numeric text throws NumberFormatException out of this method. A
		// parser or IO error stops reading and keeps what was read so far.
		XmlResourceParser xpp = getResources().getXml(R.xml.xml_setting);
		
		try {
		    int eventType;
		    eventType = xpp.getEventType();
		    
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        switch (eventType) {
		        case XmlPullParser.START_TAG:
		        	//XMLから読み込み
		        	if(xpp.getName().equals("ServerURL")) settings.serverURL = xpp.nextText();
		        	else if(xpp.getName().equals("AuthenticationURL")) settings.authenticationURL = xpp.nextText();
		        	else if(xpp.getName().equals("AuthenticationURL_SP")) settings.authenticationURL_SP = xpp.nextText();
		        	else if(xpp.getName().equals("StoreDLURL")) settings.storeDLURL = xpp.nextText();
		        	else if(xpp.getName().equals("StoreDLURL_SP")) settings.storeDLURL_SP = xpp.nextText();
		        	else if(xpp.getName().equals("BuyURL")) settings.buyURL = xpp.nextText();
		        	else if(xpp.getName().equals("BuyURL_SP")) settings.buyURL_SP = xpp.nextText();
		        	else if(xpp.getName().equals("HelpURL")) settings.helpURL = xpp.nextText();
		        	else if(xpp.getName().equals("StorePackage")) settings.storePackage = xpp.nextText();
		        	else if (xpp.getName().equals("CanvasWidth")) tScreenStatus.canvasWidth =Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("CanvasHeight")) tScreenStatus.canvasHeight =Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("StoragePath")) settings.storagePath = xpp.nextText();
		        	else if (xpp.getName().equals("StartupScript")) settings.startupScript = xpp.nextText();
		        	else if(xpp.getName().equals("StartupScript_sub1")) settings.startupScript01 = xpp.nextText();
		        	else if(xpp.getName().equals("StartupScript_sub2")) settings.startupScript02 = xpp.nextText();
		        	else if(xpp.getName().equals("StartupScript_sub3")) settings.startupScript03 = xpp.nextText();
		        	else if(xpp.getName().equals("FileExtIsImg")) settings.fileExtIsImg = xpp.nextText().equals("true");
		        	else if(xpp.getName().equals("AdultMode")) settings.adultMode = xpp.nextText().equals("true");
		        	else if(xpp.getName().equals("VoiceUse")) settings.voiceUse = xpp.nextText().equals("true");
		        	else if(xpp.getName().equals("OhterMenuUse")) settings.otherMenuUse = xpp.nextText().equals("true");
		        	else if(xpp.getName().equals("OhterMenuFlagNot")) settings.otherMenuFlagNot = xpp.nextText().equals("true");
		        	else if(xpp.getName().equals("OhterMenuFlagNum")) settings.otherMenuFlagNum = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("TitleBgFlagNum")) settings.TitleBgFlagNum = Integer.parseInt(xpp.nextText());
		        	else if(xpp.getName().equals("TitleBgFlagNumUse")) settings.TitleBgFlagNumUse = xpp.nextText().equals("true");

		        	else if(xpp.getName().equals("SaveTitleEnabled")) settings.saveTitleEnabled = xpp.nextText().equals("true");

		        	else if (xpp.getName().equals("GlobalFlagSize")) settings.globalFlagSize = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("SelectFlagSize")) settings.selectFlagSize = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("AlbumFlagSize")) settings.albumFlagSize = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("MemoryFlagSize")) settings.memoryFlagSize = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("KidokuFlagSize")) settings.kidokuFlagSize = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("LocalFlagSize")) settings.localFlagSize = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("LocalFlagSize2")) settings.localFlagSize2 = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("StaffRollColor")) settings.staffRollColor = TF.strToInt(xpp.nextText());
		        	else if (xpp.getName().equals("TryalLogoX")) settings.trialLogoX = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("TryalLogoY")) settings.trialLogoY = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("ScriptLoadType")) settings.scriptLoadType = Integer.parseInt(xpp.nextText());
		        	else if (xpp.getName().equals("PackDataType")) settings.packDataType = Integer.parseInt(xpp.nextText());
		            break;
		        default:
		        break;
		        }
		        // nextText leaves the parser on the element's end tag, so next() moves on past it.
		        eventType = xpp.next();
		    }
		}
		catch (XmlPullParserException e) {
		    return;
		}
		catch (IOException e) {
		    return;
		}
	}
	
	
	/**
	 * Authentication
	 * authentication.save();
	 * 購入状態を保存する。
	 * 
	 * authentication.load();
	 * 購入状態を参照するときに呼ばなくてはならない。
	 * 
	 * authentication.bought
	 * trueなら購入済み。
	 */
	class Authentication {
		/**
		 * Stored in private SharedPreferences; a missing key loads as false.
		 */
		static final String PreferencesName = "Authentication";
		static final String KeyBought = "Bought";
		boolean bought;
		Authentication() {
			bought = false;
		}
		void save() {
			SharedPreferences settings = getSharedPreferences(PreferencesName, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(KeyBought, bought);
			// commit writes the value synchronously before returning.
			editor.commit();
		}
		void load() {
			SharedPreferences settings = getSharedPreferences(PreferencesName, MODE_PRIVATE);
			bought = settings.getBoolean(KeyBought, false);
		}
	}

	// 設定ファイルから読み込んだ設定項目などを保持する
	class Settings {
		/**
		 * Filled by readSetting; a tag absent from the XML leaves null for strings and 0 or false
		 * for numbers and flags, except staffRollColor.
		 */
		String serverURL;
		String authenticationURL;//未設定なら購入済み扱い
		String storeDLURL;//DLは　DownLoad
		String buyURL;
		String helpURL;
		// 端末IDとその変換値
	    String imei;
	    /**
	     * imei holds the raw ID chosen in initialize; imeienc holds its swapped and XORed form,
	     * which is handed to the save data classes.
	     */
	    String imeienc;
		String storagePath;

		String authenticationURL_SP;
		String storeDLURL_SP;//DLは　DownLoad
		String buyURL_SP;

	    // 起動時のスクリプト名
	    String startupScript;
	    String startupScript01;
	    String startupScript02;
	    String startupScript03;

	    // ストアパッケージ名
	    String storePackage;
	    
		/**
		 * Default used when StaffRollColor is absent; all bits are set, which as an ARGB colour
		 * int is opaque white.
		 */
		int staffRollColor = 0xffffffff;

	    int globalFlagSize;
	    int selectFlagSize;
	    int albumFlagSize;
	    int memoryFlagSize;
	    int kidokuFlagSize;

	    int localFlagSize; // 通常のローカル
	    int localFlagSize2; // 特殊用フラグ群
		int TitleBgFlagNum;
		boolean TitleBgFlagNumUse;
		int otherMenuFlagNum;
		boolean otherMenuFlagNot;
		boolean otherMenuUse;

		//任意保存の表示非表示
		boolean saveTitleEnabled;

	    // ロゴ表示のＸ座標
	    int trialLogoX;
	    // ロゴ表示のＹ座標
	    int trialLogoY;

	    // ファイルの拡張子と読み込むファイルの対応を調整する
	    boolean fileExtIsImg;
	    // 成人識別
	    boolean adultMode;
	    // ボイス使用識別
	    boolean voiceUse;


	    // スクリプトの読み込み方式を選択する
	    // 通常は０
	    // ０：ファイル読み込みタイプ
	    // １：セーブファイル状態読み込みタイプ
	    int scriptLoadType;
	    
		// パックデータのデータ種別
	    // 0 -> Default
	    // 1 -> Trokiss
	    // 2 -> BloodyRondo
	    // 3 -> Kimihagu
	    static final int PackDataTypeDefault = 0;
	    static final int PackDataTypeTrokiss = 1;
	    static final int PackDataTypeBloodyRondo = 2;
	    static final int PackDataTypeKimihagu = 3;
		int packDataType;
		
	}//End of class Settings
	public String getAuthenticationURL() {
		return settings.authenticationURL;
	}
	
	public int getInformationMessage() {
		// Store mode 1 selects the _SP variant of each string or URL, and any other mode selects
		// the plain one; getStoreURL and getBuyURL below use the same rule.
		return (globaldata.environment.getStoreMode() == 1) ? 
				R.string.infomation_dialog_message_sp :
				R.string.infomation_dialog_message;
	}
	
	public int getStoreDlgMessage(int msgCode) {
		// Codes 0 to 3 select the title, message, store-download and store-exec texts; any other
		// code returns 0, which is not a valid resource ID.
		int id = 0;
		switch(msgCode) {
		case 0:
			id = globaldata.environment.getStoreMode() == 1 ? R.string.purchase_dialog_title_sp : R.string.purchase_dialog_title;
			break;
		case 1:
			id = globaldata.environment.getStoreMode() == 1 ? R.string.purchase_dialog_message_sp : R.string.purchase_dialog_message;
			break;
		case 2:
			id = globaldata.environment.getStoreMode() == 1 ? R.string.purchase_dialog_storedl_sp : R.string.purchase_dialog_storedl;
			break;
		case 3:
			id = globaldata.environment.getStoreMode() == 1 ? R.string.purchase_dialog_storeexec_sp : R.string.purchase_dialog_storeexec;
			break;
		}
		return id;
	}
	
	public String getStoreURL() {
		return (globaldata.environment.getStoreMode() == 1) ? 
				settings.storeDLURL_SP :
				settings.storeDLURL;
	}
	
	public String getBuyURL() {
		return (globaldata.environment.getStoreMode() == 1) ? 
				settings.buyURL_SP :
				settings.buyURL;
	}
	
	public void avgFinish() {
		// finishFlag makes onDestroy end the process after the normal teardown.
		finishFlag = true;
		finish();
	}
	
	// 購入系処理おわり  >>
	//_____________________________________________________________________________________
	

	
	
	// ダイアログ（ボタンは閉じるのみ）
	public void showDialog(String DlgTitle, String DlgMessage, String DlgPositive, String DlgNegative){
		
		// Both buttons and cancel only close the dialog; setCancelable(false) means Back cannot
		// dismiss it, so one of the two buttons must be pressed.
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(DlgTitle);
		ad.setMessage(DlgMessage);
		ad.setPositiveButton(DlgPositive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
			}
		});
		ad.setNegativeButton(DlgNegative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		
		ad.setCancelable(false);
		ad.create().show();
	}

	
	
	/**
	 * Runs when global data fails to load. It sets notSaveFinish and asks whether to delete all
	 * save data: the positive button removes the save directory, while the negative button or a
	 * dismissal skips that. Every path ends in a final dialog whose button or dismissal calls
	 * avgFinish.
	 */
	private void delGlobalData() {
		notSaveFinish = true;
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage("システムセーブデータの読み込みに失敗しました\n全セーブデータの削除を行います");
		ad.setPositiveButton("実行", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				// セーブデータ削除
				tstorage.rmsavedir();
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setMessage("削除しました\n\nアプリを終了します");
				ad.setPositiveButton("終了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// 終了
						avgFinish();
					}
				});
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						avgFinish();
					}
				});
				ad.setCancelable(true);
				ad.create().show();
			}
		});
		ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
				ad.setPositiveButton("終了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// 終了
						avgFinish();
					}
				});
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						avgFinish();
					}
				});
				ad.setCancelable(true);
				ad.create().show();
			}
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
				ad.setPositiveButton("終了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// 終了
						avgFinish();
					}
				});
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						avgFinish();
					}
				});
				ad.setCancelable(true);
				ad.create().show();
			}
		});
		ad.setCancelable(true);
		ad.create().show();
	}
	/**
	 * Handler for PGlobalSavedataFailWait; it does nothing, so the game stays idle while
	 * delGlobalData's dialogs are open.
	 */
	private void globalSavedataFailWait() {
	}
}
