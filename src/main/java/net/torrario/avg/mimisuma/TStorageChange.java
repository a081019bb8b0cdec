/*
 * Moves the game's save files and scenario data files out of a folder on shared external storage
 * into the app-specific external files directory, as a state machine that the caller advances by
 * calling change() again and again. tick() acts on the current phase: save migration runs only on
 * API 26 to 31, then pack relocation asks for confirmation, checks free space and copies on a
 * worker thread behind a progress dialog. SaveTask and PackTask report back only by writing phase,
 * cancelTask and the copy counters, and the next tick shows the dialogs and updates the progress
 * bar. The two completion flags are kept in SharedPreferences, so change() does nothing once both
 * are stored as true.
 */
package net.torrario.avg.mimisuma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TStorageChange implements Runnable{

	/**
	 * The two flags stored under these keys record whether save migration and pack relocation are
	 * finished, and isChanged() reports true only when both are set.
	 */
	private final static String PreferencesName = "StorageChange";
	private final static String PreferencesKeySave = "IsChangedSaveData";
	private final static String PreferencesKeyPack = "IsChangedPackData";
	private boolean changedFlagSave = false;
	private boolean changedFlagPack = false;
	
	private final static String GlobalFilename = "global.save";
	private final static String SaveDirectory = "save";
	
	private Context context;
	private String storagePathName;
	private String savePathName;
	
	private AlertDialog progressDialog;
	private ProgressBar progressBar;
	private File srcPath;
	private File dstPath;
	
	private List<File> saveFiles;
	private List<File> packFiles;
	private long allFilesSize;

	private long maxFileSize;
	private long freeStorageSize;
	/**
	 * Added to the largest single pack file, not to the total, in the free-space check in tick().
	 */
	private final static long StorageSizeMargin = 10 * 1024 * 1024;
	
	private long lastTime;
	private String errMes;
	
	private long progressPos;
	private long copyFilesSize;
	private long copySize;
	
	private boolean cancelTask;
	/**
	 * The 1x codes are the save phases, 2x the pack phases, 50 a pending error and 100 the end. At
	 * PExit and at the wait phases without a progress bar, tick() takes the default branch and
	 * returns false, so change() stays busy and does nothing.
	 */
	private int phase;
	
	private final static int PSaveInit = 10;
	private final static int PSaveCopyWait = 11;
	
	private final static int PPackInit = 20;
	private final static int PPackCopyConfirm = 21;
	private final static int PPackCopy = 22;
	private final static int PPackCopyWait = 23;

	private final static int PErrorDialog = 50;
	
	private final static int PEnd = 100;
	private final static int PExit = 101;

	/**
	 *  初期化
	 */
	public TStorageChange(Context contextSrc) {
		context = contextSrc;
		storagePathName = null;
		savePathName = null;
		cancelTask = false;
		progressDialog = null;
		progressBar = null;
		// Starts at PSaveInit even when load() finds stored flags, but change() never calls tick()
		// once both flags are true.
		phase = PSaveInit;
		load();
	}

	/**
	 *  設定の保存
	 */
	private void save() {
		SharedPreferences pref = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PreferencesKeySave, changedFlagSave);
		editor.putBoolean(PreferencesKeyPack, changedFlagPack);
		// commit() writes synchronously, so the flags are on disk before change() returns.
		editor.commit();
	}
	
	/**
	 *  設定の読み込み
	 */
	private void load() {
		SharedPreferences pref = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		changedFlagSave = pref.getBoolean(PreferencesKeySave, false);
		changedFlagPack = pref.getBoolean(PreferencesKeyPack, false);
	}
	
	/**
	 * XMLから設定を取得
	 * @return 真:成功 偽:失敗
	 */
	private boolean checkSetting() {
		// Reads StoragePath and SavePath from the bundled XML. Parse errors are ignored, so any
		// value read before the error is kept.
		XmlResourceParser xpp = context.getResources().getXml(R.xml.xml_setting);
		try {
			int eventType = xpp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("StoragePath"))
						storagePathName = xpp.nextText();
					else if (xpp.getName().equals("SavePath"))
						savePathName = xpp.nextText();
				}
				eventType = xpp.next();
			}
		} catch (IOException ignored) {
		} catch (XmlPullParserException ignored) {
		} finally {
			xpp.close();
		}
		// SavePath falls back to StoragePath; with neither present, tick() skips save migration
		// and moves to the pack phase.
		if (savePathName == null) {
			savePathName = storagePathName;
		}
		return (savePathName != null);
	}
	
	/**
	 *  OSバージョンをチェック
	 * @return 真：実施 偽：不要
	 */
	private boolean checkOSVersion() {
		// Covers API 26 through 31 inclusive. On any other version tick() returns true at once, so
		// both flags are set without copying anything.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S;	/* API26～31 */
	}
	
	/**
	 *  外部ストレージのセーブファイルをスキャンする
	 * @return 真：セーブあり 偽：セーブなし
	 */
	private boolean checkExternalStorageSaveFolder() {
		// The source is <external storage>/<savePathName>/save, and it counts as a save only when
		// global.save exists inside it.
		srcPath = new File(new File(Environment.getExternalStorageDirectory(), savePathName), SaveDirectory);
		if(srcPath == null || !srcPath.exists())
			return false;
		File globalFile = new File (srcPath, GlobalFilename);
		return !(globalFile == null || !globalFile.exists());
	}
	
	/** 外部ストレージの対象ファイルリストを作成 */
	private boolean createSrcSaveFileList() {
		if (!srcPath.exists() || !srcPath.isDirectory()) {
			return false;
		}
		saveFiles = new ArrayList<File>();
		File[] files= srcPath.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				saveFiles.add(file);
			}
		}
		return saveFiles.size() > 0;
	}
	
	/**
	 * 内部ストレージのセーブフォルダがあるか調べる
	 * @return 真：移行が必要 偽：移行が不要
	 */
	private boolean checkExternalSaveFolder() {
		// When the destination save folder is missing, it is created and migration is needed. When
		// both copies of global.save exist, a destination that is strictly newer means the data
		// was already migrated. For example, dst 2000 ms and src 1000 ms returns false, while
		// equal times return true.
		dstPath = new File(context.getExternalFilesDir(null), SaveDirectory);
		if (dstPath == null || !dstPath.exists()) {
			dstPath.mkdirs();
		} else {
			File file = new File(dstPath, GlobalFilename);
			if (!(file == null || !file.exists())) {
				File srcGlobal = new File(srcPath, GlobalFilename);
				if (!(srcGlobal == null || !srcGlobal.exists())) {
					long srcTime = srcGlobal.lastModified();
					long dstTime = file.lastModified();
					if (dstTime > srcTime) {
						return false;	/* 移行済み */
					}
				}
			}
		}
		return true;
	}
	
	/** ファイルデータの移動 */
	private boolean fileCopy(File dstf, File srcf) {
		FileOutputStream out = null;
		FileInputStream in = null;
		boolean error = false;
		boolean canceled = false;
		
		try {
			// Copies in 4096-byte chunks until the byte count reaches the source length taken
			// before opening, and checks cancelTask after each chunk.
			long size = srcf.length();
			out = new FileOutputStream(dstf);
			in = new FileInputStream(srcf);
			byte[] buffer = new byte[4096];
			long copySize = 0;
			while (copySize < size) {
				int len = in.read(buffer);
				if (len > 0) {
					copySize += len;
					out.write(buffer, 0, len);
				}
				if (cancelTask == true) {
					canceled = true;
					break;
				}
			}
		} catch (Exception ignored) {
			error = true;
		} finally {
			try {
				out.close();
			} catch (Exception ignored) {
			}
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
		
		// A cancelled copy deletes the partial destination. Otherwise the source's modification
		// time is carried over, which is what the global.save time comparison relies on.
		if (canceled) {
			try {
				dstf.delete();
			} catch (Exception ignored) {
			}
		} else {
			long modifiedTime = srcf.lastModified();
			if (modifiedTime != 0) {
				dstf.setLastModified(modifiedTime);
			}
		}
		return !canceled && !error;
	}
	
	/** ファイルデータの移動 */
	private boolean fileCopyWithProgress(File dstf, File srcf) {
		FileOutputStream out = null;
		FileInputStream in = null;
		boolean error = false;
		boolean canceled = false;
		
		try {
			long size = srcf.length();
			out = new FileOutputStream(dstf);
			in = new FileInputStream(srcf);
			byte[] buffer = new byte[4096];
			long copySize = 0;
			// this.copySize is the shared progress of the current file, while the local copySize
			// drives the loop.
			this.copySize = 0;
			while (copySize < size) {
				int len = in.read(buffer);
				if (len > 0) {
					copySize += len;
					out.write(buffer, 0, len);
				}
				if (cancelTask == true) {
					canceled = true;
					break;
				}
				long time = SystemClock.uptimeMillis();
				// Posts run() to the UI thread at most about every 20 ms, to limit how many
				// messages the loop posts.
				if (lastTime + 20 < time) {
					lastTime = time;
					this.copySize = copySize;
					((Activity) context).runOnUiThread(this);
				}
			}
		} catch (Exception ignored) {
			error = true;
		} finally {
			try {
				out.close();
			} catch (Exception ignored) {
			}
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
		
		if (canceled) {
			try {
				dstf.delete();
			} catch (Exception ignored) {
			}
		} else {
			long modifiedTime = srcf.lastModified();
			if (modifiedTime != 0) {
				dstf.setLastModified(modifiedTime);
			}
			// Adds the finished file's size to the running total, so progress becomes earlier
			// files plus the current file's bytes.
			copyFilesSize += dstf.length();
		}
		return !canceled && !error;
	}
	
	/** セーブデータの移動を開始 */
	private void saveCopy() {
		// Sets the phase before starting the task so later ticks fall through to default instead
		// of starting a second copy. SaveTask then sets PPackInit or an error.
		phase = PSaveCopyWait;
		new SaveTask().execute();
	}
	
	/** パック対象のファイルリストを作成 */
	private boolean createPackFileList() {

		XmlResourceParser xpp = null;
		// Returns false without opening the pack list when no path setting was read.
		if (savePathName != null) {
			xpp = context.getResources().getXml(R.xml.xml_downloadfiles2);
		} else {
			return false;
		}

		packFiles = new ArrayList<File>();
		
		// Pack files come from <external storage>/<storagePathName> and go to the root of the
		// app-specific directory. Free space is sampled once, before any copy.
		srcPath = new File(Environment.getExternalStorageDirectory(), storagePathName);
		dstPath = context.getExternalFilesDir(null);
		freeStorageSize = getFreeSpace();
		maxFileSize = 0;
		allFilesSize = 0;

		try {
			int eventType = xpp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					// Entries under both trial and file tags are collected, and addPackFile drops
					// names already listed.
					if (xpp.getName().equals("trial")) {
						addPackFile(xpp.nextText());
					} else if (xpp.getName().equals("file")) {
						addPackFile(xpp.nextText());
					}
				}
				eventType = xpp.next();
			}
		} catch (IOException ignored) {
		} catch (XmlPullParserException ignored) {
		} finally {
			xpp.close();
		}

		return (packFiles.size() != 0);
	}
	
	/** パック対象のファイルリストを作成 */
	private void addPackFile(String fileName) {
		// Files that are not present on storage are skipped. Duplicates are matched by file name
		// only. For example, a.dat 5 MB, b.dat 20 MB and a.dat again give maxFileSize 20 MB and
		// allFilesSize 25 MB.
		File file = new File(srcPath, fileName);
		if (file == null || !file.exists()) {
			return;
		}
		boolean flag = false;
		for (File f : packFiles) {
			if (fileName.equals(f.getName())) {
				flag = true;
				break;
			}
		}
		if (flag == false) {
			long fileSize = file.length();
			if (maxFileSize < fileSize) {
				maxFileSize = fileSize;
			}
			allFilesSize += fileSize;
			packFiles.add(file);
		}
	}
	
	/** 内部ストレージの空き容量を調べる */
	@SuppressWarnings("deprecation") 
	private long getFreeSpace() {
		StatFs stat = new StatFs(context.getExternalFilesDir(null).getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availCount = stat.getAvailableBlocks();
		// Free bytes are block size times available blocks, both widened to long before
		// multiplying.
		return blockSize * availCount;
	}
	
	/** パックデータの移動開始 */
	private void packCopy() {
		// Setting PPackCopyWait before the task starts keeps PPackCopy from running again on the
		// next tick.
		phase = PPackCopyWait;
		
		progressPos = 0;
		copyFilesSize = 0;
		showProgress();
		
		new PackTask(this).execute();
	}
	
	private void showProgress() {

		int pad16 = (int)(16 * context.getResources().getDisplayMetrics().density);
		int pad12 = (int)(12 * context.getResources().getDisplayMetrics().density);
		
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// Progress is counted in KiB so large totals fit the int range, for example 3 GiB gives a
		// max of 3,145,728. tick() divides progressPos by 1024 the same way.
		progressBar.setMax((int)(allFilesSize / 1024));
		progressBar.setProgress(0);
		progressBar.setPadding(pad16, pad12, pad16, pad12);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		dialogBuilder.setTitle("データの再配置");
		dialogBuilder.setView(progressBar);
		// The back key during a copy sets cancelTask. The worker stops after its current chunk,
		// deletes the partial file and reports the interruption.
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (phase == PPackCopyWait) {
					cancelTask = true;
				}
				hideProgress();
			}
			
		});
		dialogBuilder.setCancelable(true);
		progressDialog = dialogBuilder.create();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			progressBar = null;
		}
	}
	
	/**
	 * Only records the message and phase. The dialog itself is shown by the next tick, so worker
	 * threads use this instead of touching the UI.
	 */
	private void setErrorDialog(String mes) {
		errMes = mes;
		phase = PErrorDialog;
	}
	
	private void showErrorDialog(String mes) {
		// PExit is set first so later ticks do nothing while the dialog is open. Closing or
		// cancelling it ends the activity through Avg.
		phase = PExit;
		hideProgress();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage(mes);
		dialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				((Avg)context).avgFinish();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				((Avg)context).avgFinish();
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}
	
	/** YES、NOの選択肢付きのダイアログの表示 */
	private void showConfirmDialog(String mes, String trueLabel, String falseLabel) {
		// While the dialog is open, PPackCopyConfirm falls through to default in tick(). The
		// positive button sets PPackCopy, which the next tick acts on, and the negative button or
		// a cancel ends the activity.
		phase = PPackCopyConfirm;
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setIcon(R.drawable.icon);
		dialogBuilder.setMessage(mes);
		dialogBuilder.setPositiveButton(trueLabel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				phase = PPackCopy;
			}
		});
		dialogBuilder.setNegativeButton(falseLabel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				((Avg)context).avgFinish();
			}
		});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				((Avg)context).avgFinish();
			}
		});
		dialogBuilder.setCancelable(false);
		
		AlertDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Runs on the UI thread through runOnUiThread and only combines the totals into progressPos.
	 * It does nothing after the progress dialog has been dismissed.
	 */
	public void run() {
		if (progressBar != null) {
			progressPos = copyFilesSize + copySize;
		}
	}

	class PackTask extends AsyncTask<Void, Void, Void> {

		Runnable r;
		
		public PackTask(Runnable r) {
			super();
			// cancelTask is reset when the task is built, before execute(), so a cancel left over
			// from earlier does not stop the new copy.
			cancelTask = false;
			this.r = r;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			lastTime = SystemClock.uptimeMillis();
			for (File fSrc : packFiles) {
				if (!fSrc.isFile()) {
					continue;
				}
				String srcFileName = fSrc.getName();
				if (srcFileName == null) {
					continue;
				}
				File fDst = new File(dstPath, srcFileName);
				
				// Each source file is deleted only after its copy succeeds. On failure or cancel
				// the loop stops, so files already handled stay moved and the rest stay in place.
				if (!fileCopyWithProgress(fDst, fSrc) || cancelTask == true) {
					setErrorDialog("データの整理を中断しました。");
					return null;
				}
				fSrc.delete();
			}

			((Activity)context).runOnUiThread(r);
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException ignored) {
			}

			if (cancelTask == true) {
				setErrorDialog("データの整理を中断しました。");
			} else {
				phase = PEnd;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * 状態ごとの処理
	 * @return 真：移動処理が終了 偽：処理中
	 */
	private boolean tick() {
		// Returns true when the whole move is finished or not needed, which lets change() store
		// both flags.
		switch(phase) {
		case PSaveInit:
			if (!checkOSVersion()) {
				return true;
			}
			if (!checkSetting()) {
				phase = PPackInit;
				break;
			}
			if (!checkExternalStorageSaveFolder()) {
				phase = PPackInit;
				break;
			}
			if (!createSrcSaveFileList()) {
				phase = PPackInit;
				break;
			}
			if (!checkExternalSaveFolder()) {
				phase = PPackInit;
				break;
			}
			saveCopy();
			break;
			
		case PPackInit:
			srcPath = null;
			dstPath = null;
			saveFiles = null;
			cancelTask = false;
			// The save flag is stored as done before any pack work, whether or not save files were
			// copied.
			changedFlagSave = true;
			save();
			// With no storage path or no pack files found, there is nothing to relocate, so tick()
			// reports completion.
			if (storagePathName == null || !createPackFileList()) {
				return true;
			}
			showConfirmDialog("シナリオデータの再配置を行います。", "はい", "アプリ終了");
			break;
			
		case PPackCopy:
			// For example, 50 MiB free and a largest file of 45 MiB gives 50 < 55 MiB, so the
			// error dialog is shown.
			if (freeStorageSize < maxFileSize + StorageSizeMargin) {
				showErrorDialog("空き容量が足りません。アプリを終了します。");
				break;
			}
			packCopy();
			break;
			
		case PPackCopyWait:
			// progressBar is null after the progress dialog is cancelled.
			if (progressBar != null) {
				progressBar.setProgress((int)(progressPos / 1024));
			}
			break;
			
		case PErrorDialog:
			showErrorDialog(errMes);
			break;
			
		case PEnd:
			hideProgress();
			srcPath = null;
			dstPath = null;
			saveFiles = null;
			packFiles = null;
			cancelTask = false;
			return true;

		default:
			break;
		}
		return false;
	}
	
	/** セーブデータ、パックデータを移動するか調べて、可能ならば実行 */
	public void change() {
		// Runs one tick per call only while either flag is false. When tick returns true, both
		// flags are set and stored.
		if (changedFlagSave == false || changedFlagPack == false) {
			if (tick() == true) {
				changedFlagSave = true;
				changedFlagPack = true;
				save();
			}
		}
	}
	
	/** セーブデータ、パックデータの移動が済んだかどうかを知らせる */
	public boolean isChanged() {
		return changedFlagSave == true && changedFlagPack == true;
	}
	
	class SaveTask extends AsyncTask<Void, Void, Void> {

		public SaveTask() {
			super();
			cancelTask = false;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Save files are copied but, unlike pack files, their sources are not deleted.
			for (File fSrc : saveFiles) {
				if (!fSrc.isFile()) {
					continue;
				}
				String srcFileName = fSrc.getName();
				if (srcFileName == null) {
					continue;
				}
				File fDst = new File(dstPath, srcFileName);
				if (!fileCopy(fDst, fSrc)) {
					setErrorDialog("データの整理を中断しました。");
					return null;
				}
			}
			phase = PPackInit;
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected void onCancelled() {
		}
	}
}
