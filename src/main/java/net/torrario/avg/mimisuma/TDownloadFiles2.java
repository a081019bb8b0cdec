/*
 * Downloads the pack files listed in xml_downloadfiles2 one after another. It chooses the file
 * entries when a purchase is recorded and the trial entries otherwise. start builds the list and
 * sets the phase, optionally behind a yes/no dialog, and the caller then calls tick each frame
 * until it returns false. tick moves through PNext and PWait for each file, starting a THttp2
 * transfer and polling it; it advances on success and offers retry or abort on failure. When all
 * files are done it reopens the packs in TStorage, records the download level and saves global
 * data.
 */
package net.torrario.avg.mimisuma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * xml_downloadfiles2.xml のパックをゲームサーバーから順に取得する。
 * 購入済みなら file の、未購入なら trial のパックを取る。
 */
public class TDownloadFiles2 implements Runnable {
	/**
	 * Values returned by getResult.
	 */
	public static final int ResultDone = 0;
	public static final int ResultBreak = 1;

	/**
	 * Phases driven by tick. PConfirm and PErrorDialog wait for a dialog button before moving on,
	 * and PNone means idle.
	 */
	private static final int PNone = 0;
	private static final int PConfirm = 1;
	private static final int PNext = 2;
	private static final int PWait = 3;
	private static final int PErrorDialog = 4;

	private Context context;
	private int phase = PNone;
	private int result = ResultDone;
	private List<String> files;
	private int index;
	/**
	 * Written by the transfer thread and read on the UI thread, which is why it is volatile.
	 */
	private volatile int progress;
	private ProgressDialog progressDialog;

	public TDownloadFiles2(Context context) {
		this.context = context;
	}

	/** ダウンロード開始（confirm なら先に確認する） */
	public void start(boolean confirm) {
		// The list is read again on each start, so a purchase made since the last run switches the
		// download to the full packs.
		files = readFiles(context, ((Avg) context).authentication.bought ? "file" : "trial");
		index = 0;
		result = ResultDone;
		// Without confirmation, the first tick starts downloading right away.
		if (!confirm) {
			phase = PNext;
			return;
		}
		phase = PConfirm;
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage("ゲームデータをダウンロードします\nよろしいですか？");
		ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				phase = PNext;
			}
		});
		ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				breakOff();
			}
		});
		// The dialog can't be cancelled, so PConfirm can only end through one of the two buttons.
		ad.setCancelable(false);
		ad.create().show();
	}

	/** xml_downloadfiles2.xml の tags（trial / file）のパック名（重ねて書かれたものは一度だけ） */
	static List<String> readFiles(Context context, String... tags) {
		List<String> list = new ArrayList<String>();
		XmlResourceParser xml = context.getResources().getXml(R.xml.xml_downloadfiles2);
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// tags is varargs, so one pass can collect several element names while keeping the
				// order in which they first appear.
				if (eventType == XmlPullParser.START_TAG && Arrays.asList(tags).contains(xml.getName())) {
					String name = xml.nextText();
					// Duplicates are skipped, so a pack named under both trial and file is
					// downloaded and opened only once.
					if (!list.contains(name)) {
						list.add(name);
					}
				}
				eventType = xml.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} finally {
			xml.close();
		}
		return list;
	}

	private void breakOff() {
		hideProgress();
		result = ResultBreak;
		phase = PNone;
	}

	/** 取得済みのサイズ(KB)。THttp2 の転送スレッドから呼ばれる */
	public void setProgress(int kb) {
		progress = kb;
		// The message is updated on the UI thread through run. Before the dialog exists, the value
		// is only stored.
		if (progressDialog != null) {
			((Avg) context).runOnUiThread(this);
		}
	}

	/** 進み具合の表示（UI スレッド） */
	public void run() {
		// index equals files.size() once the last file completes, so the bound check keeps the
		// list from being read past its end.
		if (progressDialog != null && index < files.size()) {
			progressDialog.setMessage(files.get(index) + "  " + progress + "KB");
		}
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// フレーム処理　true : 処理中
	public boolean tick() {
		Avg avg = (Avg) context;
		switch (phase) {
		case PNext:
			// With an empty list, the first tick finishes at once: it reopens the packs and
			// records the level without showing a dialog.
			if (index >= files.size()) {
				hideProgress();
				avg.tstorage.openPack();
				// Records 2 after a full download and 1 after a trial one.
				avg.globaldata.environment.setDownloadedFiles(avg.authentication.bought ? 2 : 1);
				avg.tstorage.saveGlobalData();
				result = ResultDone;
				phase = PNone;
				break;
			}
			// One dialog is reused for every file and retry, and it is dismissed only at the end
			// or on abort.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle("ダウンロード中");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			// Resets the count and redraws the message, so it shows the new file name at 0KB
			// before the transfer reports anything.
			progress = 0;
			run();
			avg.tHttp2.execute(files.get(index), files.get(index));
			phase = PWait;
			break;
		case PWait:
			if (avg.tHttp2.isBusy()) {
				break;
			}
			// On success, the next tick starts the following file.
			if (avg.tHttp2.getErrorStatus() == THttp2.StatusNoError) {
				index++;
				phase = PNext;
				break;
			}
			// The error status is cleared before the dialog, so a retry starts with no leftover
			// error.
			avg.tHttp2.clearErrorStatus();
			phase = PErrorDialog;
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setMessage(files.get(index) + " のダウンロードに失敗しました");
			ad.setPositiveButton("再試行", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retry leaves index unchanged, so the same file is fetched again.
					phase = PNext;
				}
			});
			ad.setNegativeButton("中止", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					breakOff();
				}
			});
			ad.setCancelable(false);
			ad.create().show();
			break;
		}
		// Stays true until the phase returns to PNone, including while a dialog is waiting.
		return isBusy();
	}

	public boolean isBusy() {
		return phase != PNone;
	}

	/** 0:完了 1:中断 */
	public int getResult() {
		return result;
	}
}
