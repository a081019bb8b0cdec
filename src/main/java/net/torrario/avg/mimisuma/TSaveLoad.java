/*
 * Runs a save/load slot screen as a small phase machine that the game loop advances by calling
 * tick. showSave or showLoad builds a SaveLoad panel and sets the game phase to PSaveLoadTick.
 * tick then shows the panel and waits for its slide-in animation to reach PhaseTick. Once the
 * panel is hidden again, tick either hands back the caller's phase or, after a successful load,
 * works through the loaded image and BGM names before passing a clone of the loaded data to the
 * game and starting script load. save writes the game's local data and a thumbnail to a slot's
 * files. load reads a slot into a separate copy. The inner SaveLoad class owns the list view, the
 * confirmation dialogs and a 21-row adapter, whose row position equals the slot number.
 */
package net.torrario.avg.mimisuma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ▽セーブロード画面表示
 */
public class TSaveLoad {
	/**
	 * Values for this class's own phase field, read only by tick; the game-wide phase stays at
	 * PSaveLoadTick until tick calls setPhase with returnPhase or PScriptLoadStart.
	 */
	private static final int PhaseShow = 0;
	private static final int PhaseShow1 = 1;
	private static final int PhaseShowWait = 2;
	private static final int PhaseTick = 3;

	// ロード時の素材ダウンロード用
	private static final int PhaseLoadDL1 = 4;
	/**
	 * PhaseLoadDL1 examines the head of downloadList and may start a request. PhaseLoadDL2 reads
	 * the HTTP error status on the next tick, then pops that head.
	 */
	private static final int PhaseLoadDL2 = 5;
	private static final int PhaseLoadEnd = 6;

	/**
	 * Slot files are built from these parts, so slot 3 maps to save/data03.save and
	 * save/thumb03.jpg.
	 */
	private static final String SaveExtData = ".save";
	private static final String SaveExtThumbnail = ".jpg";
	private static final String SaveFilePath = "save/";
	private static final String SaveFileData = "data";
	private static final String SaveFileThumbnail = "thumb";

	private Context context;
	private TScreenStatus tScreenStatus;
	private AbsoluteLayout absoluteLayout;
	private SaveLoad saveload;
	/**
	 * Set only by a successful load(). It is non-null in PhaseTick exactly when a slot was loaded,
	 * and it is the copy handed to the game in PhaseLoadEnd.
	 */
	private LocalData localdata; // ロードするときだけ使う
	/**
	 * returnPhase is the game phase restored when the screen closes without loading, or when a
	 * download is cancelled.
	 */
	private int phase, returnPhase;
	private List<String> downloadList;

	/** ▽画面サイズなどを記録 */
	TSaveLoad(Context context, TScreenStatus tScreenStatus, AbsoluteLayout absoluteLayout) {
		this.context = context;
		this.tScreenStatus = tScreenStatus;
		this.absoluteLayout = absoluteLayout;
	}

	/** ▽セーブ画面表示開始 */
	public void showSave(int returnPhase) {
		this.returnPhase = returnPhase;
		// The panel is created invisible here. tick calls show() on the second tick after this
		// call, so the slide-in starts one tick later.
		saveload = new SaveLoad(SaveLoad.ModeSave);

		((Avg) context).setPhase(TStatus.PSaveLoadTick); //アニメ中
		phase = PhaseShow;
	}

	/** ▽ロード画面開始 */
	public void showLoad(int returnPhase) {
		this.returnPhase = returnPhase;
		// Cleared so that a copy read in an earlier load session cannot be mistaken for a fresh
		// load when this session closes without one.
		localdata = null;
		saveload = new SaveLoad(SaveLoad.ModeLoad);

		((Avg) context).setPhase(TStatus.PSaveLoadTick); //アニメ中
		phase = PhaseShow;
	}

	/** ▽画面を閉じる */
	public void hide() {
		if (saveload != null) {
			// Only starts the slide-out animation. The panel turns invisible when that animation
			// ends, and tick's PhaseTick branch picks that up on a later tick.
			saveload.hide();
		}
	}

	/** ▽可視状態かを取得する */
	public boolean getVisible() {
		// Returns false when no panel exists, which covers after tick has released it by nulling
		// saveload.
		return saveload != null && saveload.getVisibility();
	}

	/** ▽メイン処理 */
	public void tick()
	{
		switch (phase) {
		case PhaseShow:
			// PhaseShow only spends one tick before PhaseShow1 calls show(), which reads
			// layout.getHeight() for the slide offset.
			phase = PhaseShow1;
			break;

		case PhaseShow1:
			saveload.show();
			phase = PhaseShowWait;
			break;

		// Nothing happens here. The end listener of the animation started in show() moves phase to
		// PhaseTick.
		case PhaseShowWait: //表示アニメーションの終了待ち
			break;

		case PhaseTick:
			// The panel counts as closed once hide()'s animation end listener has set it
			// INVISIBLE.
			if (saveload.getVisibility() == false) {
				if (saveload.mode == SaveLoad.ModeSave) {

					((Avg) context).setPhase(returnPhase);
					saveload = null;
				} else if (saveload.mode == SaveLoad.ModeLoad) {

					// Names are gathered from the loaded copy rather than from the game's current
					// data, because they must be available before that copy replaces it.
					if (localdata != null) {
						// 未取得の素材をダウンロードする
						downloadList = new ArrayList();

						// Null image names are skipped, and the BGM name is appended last.
						// Duplicates are kept, so a shared name is checked more than once.
						for (int idx = 0; idx < localdata.image.length; ++idx) //image 素材のファイル名を集める
						{
							String str = localdata.image[idx].getFileName();
							if (str != null) {
								downloadList.add(str);
							}
						}

						String str = localdata.script.getBGM();
						if (str != null) {
							downloadList.add(str);
						}

						// The download loop continues even after the panel is gone; saveload is
						// still set, and getVisibility stays false.
						phase = PhaseLoadDL1;
					} else {
						((Avg) context).setPhase(returnPhase);
						saveload = null;
					}
				}
			}
			break;

		case PhaseLoadDL1:
			// An empty list, or a load with no images and no BGM, goes straight to PhaseLoadEnd.
			if (downloadList == null || downloadList.size() <= 0) {
				phase = PhaseLoadEnd;
				break;
			}

			String fname = downloadList.get(0);
			// Only a result of 2 starts a request and moves to PhaseLoadDL2. Any other result
			// drops the name here, so each tick handles at most one name.
			int ret = ((Avg) context).tstorage.isFileExistsPack(fname);
			if (ret == 2) {
				((Avg) context).tHttp.executeCgi(fname, "this", "pack", true);
				phase = PhaseLoadDL2;
				break;
			}

			downloadList.remove(0);
			break;

		case PhaseLoadDL2:
			// The status is read and then cleared so the next request starts from a clear state.
			// Only StatusCancel aborts the load. Any other status just drops the current name and
			// moves on to the next one.
			int err = ((Avg) context).tHttp.getErrorStatus();
			((Avg) context).tHttp.clearErrorStatus();

			if (err == THttp2.StatusCancel) {
				// On cancel the game keeps its current localdata, because the loaded copy is never
				// assigned to it.
				downloadList = null;
				((Avg) context).setPhase(returnPhase);
				saveload = null;
				break;
			}

			downloadList.remove(0);
			phase = PhaseLoadDL1;
			break;

		// The title menu is hidden and the old script cleaned before the game's localdata is
		// replaced. The replacement is a clone, so this object's copy is not shared with the game.
		case PhaseLoadEnd:
			((Avg) context).ttitlemenu.hide();
			((Avg) context).cleanScript();
			((Avg) context).localdata = localdata.clone();
			((Avg) context).setPhase(TStatus.PScriptLoadStart);
			((Avg) context).tcanvas.setWipe(2, null, 0); // 画面切り替え開始
			// Releasing saveload and downloadList leaves getVisible false until the next showSave
			// or showLoad.
			saveload = null; // ロード成功したときなどは破棄
			downloadList = null;
			break;
		}
	}

	/** ▽セーブデータを保存 */
	public void save(int slotno)
	{
//ＡＵＴＯセーブモード時にＡＵＴＯセーブができない場合は実行しない
		if (slotno == 0 && (((Avg) context).localdata.script.getAutoSave() == false || ((Avg) context).isMemorymodeFlag()))
			return;
//メッセージウィンドウの内容を退避
		String backup = ((Avg) context).localdata.script.getMessage();
//メッセージウィンドウが表示されていない場合はセーブファイル保存時にメッセージを非表示
		if (((Avg) context).tMessage.meswin.getVisible() == false)
			((Avg) context).localdata.script.setMessage(null);
//セーブデータ保存
		((Avg) context).tstorage.saveLocalData(((Avg) context).localdata, makeFileName(slotno));
		((Avg) context).tcanvas.makeThumbnail(makeThumbnailName(slotno));
//メッセージウィンドウの内容を戻す
		if (((Avg) context).tMessage.meswin.getVisible() == false)
			((Avg) context).localdata.script.setMessage(backup);
//ＧＵＩを更新
		if (saveload != null) {
			// saveload is null when save runs with no screen open, and then the row refresh is
			// skipped. setItem re-reads the slot's files, so the row picks up the new timestamp,
			// caption and thumbnail.
			saveload.setItem(slotno, true);
			saveload.listAdapter.notifyDataSetChanged();
		}
//グローバルを更新(ファイルへ書き込み)
		((Avg) context).tstorage.saveGlobalData();
	}

	/** ▽セーブデータを読み込み */
	private boolean load(int slotno) {
		// The clone is taken first so that loadLocalData fills a copy. If reading fails, the
		// game's live data is untouched, and a null localdata makes PhaseTick return to
		// returnPhase.
		localdata = ((Avg) context).localdata.clone(); // バックアップを取る
		boolean ret = ((Avg) context).tstorage.loadLocalData(localdata, makeFileName(slotno)); // 読み込み
		if (ret == false) {
			localdata = null; // 失敗したとき
		}
		return ret;
	}

	/** ▽セーブデータを削除 */
	private void delete(int slotno) {
		((Avg) context).tstorage.rm(makeFileName(slotno));
		((Avg) context).tstorage.rm(makeThumbnailName(slotno));

		// The row is rebuilt from whatever the storage now reports for the removed files, instead
		// of being edited by hand.
		saveload.setItem(slotno, true);
		saveload.listAdapter.notifyDataSetChanged();
	}

	private final String makeFileName(int slotno) {
		// %02d pads to two digits, so slot 0 gives save/data00.save and slot 20 gives
		// save/data20.save.
		return SaveFilePath + SaveFileData + String.format("%02d",slotno) + SaveExtData;
	}

	private final String makeThumbnailName(int slotno) {
		return SaveFilePath + SaveFileThumbnail + String.format("%02d",slotno) + SaveExtThumbnail;
	}

	/**
	 * One instance per screen session. It builds the views in its constructor, attaches them to
	 * absoluteLayout, and detaches them at the end of hide().
	 */
	private class SaveLoad {
		// モード
		private static final int ModeSave = 0;
		private static final int ModeLoad = 1;
		// セーブファイル総数
		private static final int SaveFileCount = 20 + 1;
		// サムネイル画像のサイズ
		private static final int ThumbnailHeight = 72;

		private static final String StringAUTO = " AUTO ";
		private static final String StringDATA = "DATA";

		/**
		 * These strings replace the timestamp inside each row's date text. Later checks detect
		 * empty and broken slots with indexOf on that text.
		 */
		private static final String StringNoData1 = "---- 未使用 ----";
		private static final String StringNoData2 = "---データ破損---";

		// GUI
		private static final int SaveBackgroundColor = 0xE0200000;
		private static final int LoadBackgroundColor = 0xE0002020;
		private static final int SaveSelectorColor = 0xE0C04040;
		private static final int LoadSelectorColor = 0xE040C0C0;
		private static final int FontEnabledColor = 0xFFE0E0E0;
		private static final int FontDisabledColor = 0xFF808080;

		private static final int DateFontEnabledColor = 0xFF00E0E0;
		private static final int DateFontDisabledColor = 0xFF008080;

		private static final int CaptionFontSize = 18;
		private static final int MessageFontSize = 14;
		private static final int FontSize = CaptionFontSize;

		// 値
		private LinearLayout layout;
		private int mode;
		private ListView listView;
		private ListAdapter listAdapter;
		private Button button;
		/**
		 * isAnime is true during a slide in either direction. Clicks, the close button and
		 * isEnabled all refuse input while it is set.
		 */
		private boolean isAnime;
		/**
		 * Stores the position for dialog callbacks, which run after the listener has returned.
		 */
		private int lastSelectIndex;

		// リスト選択イベント
		private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (isAnime == true)
					return;
				// ロード時は遷移、セーブ時はダイアログ表示
				if (mode == ModeLoad) {
					// On a failed load the screen stays open and the row is left as it was. On
					// success, closing the panel lets tick carry on with the download loop.
					if (load(position) == true) {
						hide();
					}
				}
				if (mode == ModeSave) {
					Status selected = (Status) parent.getItemAtPosition(position);

					// データ存在しないとき
					String date = selected.getDate();
					// An unused slot is saved straight away, without a dialog. A slot marked as
					// broken still goes through the overwrite dialog.
					if (date.indexOf(StringNoData1) != -1) {
						save(position);
						return;
					}

					lastSelectIndex = position;
					// For example, a row whose message is "Hi" gives date, a blank line, "Hi", a
					// blank line, and then the question. A null text leaves just the date followed
					// by the question.
					String message = ((Avg) context).settings.saveTitleEnabled ? selected.getCaption() : selected.getMessage();
					if (message == null)
						message = "";
					else
						message += "\n\n";
					message = selected.getDate() + "\n\n" + message + "上書きしますか？";

					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setMessage(message);
					dialog.setPositiveButton("上書き", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							save(lastSelectIndex);
						}
					});
					dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) { }
					});
					dialog.setCancelable(true); //BackKey　を有効
					dialog.create().show();
				}
			}
		};


		// リスト長押しイベント
		private final AdapterView.OnItemLongClickListener itemLongClickListener =
								new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Long-press does nothing in load mode or on the AUTO row. Returning true in
					// each case consumes the event, so no click is delivered after the long press.
					if (mode != ModeSave || position <= 0)
						return true;

					Status selected = (Status) listView.getItemAtPosition(position);
					String date = selected.getDate();
					// Broken slots can still be deleted; only rows marked as unused are skipped.
					if (date.indexOf(StringNoData1) != -1) //存在しない場合は無視
						return true;

					lastSelectIndex = position;

					String message;
					if (((Avg) context).settings.saveTitleEnabled) {
						message = date + "\n\n" + (selected.getCaption() != null ? selected.getCaption() : "") + "\n\n削除しますか？";
					} else {
						message = date + "\n\n" + (selected.getMessage() != null ? selected.getMessage() : "") + "\n\n削除しますか？";
					}

					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setIcon(R.drawable.ic_warning);
					dialog.setTitle("確認");
					dialog.setMessage(message);
					dialog.setPositiveButton("削除", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							delete(lastSelectIndex);
						}
					});
					dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) { }
					});
					dialog.setCancelable(true); //BackKey　を有効
					dialog.create().show();
					return true;
				}
			};

		/** ▽表示領域を作り、セーブデータがある項目を表示する */
		SaveLoad(int mode) {
			// The button is 48 px by default. If either density reaches 2, the height becomes 32
			// times that density, so a density of 3 gives 96 px. The screen status value is
			// checked first.
			int ButtonHeight = 48;
			if (tScreenStatus.density >= 2) {
				ButtonHeight = (int) (32 * tScreenStatus.density);
			} else if (TCanvas.getPixelDensity(context) >= 2) {
				ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));
			}

			layout = new LinearLayout(context);
			// The panel covers exactly the drawing surface, at the same left and top offset.
			layout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(mode == ModeSave ? SaveBackgroundColor : LoadBackgroundColor);

			LinearLayout layout_button = new LinearLayout(context);
			layout_button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back);
			layout_button.setBackgroundDrawable(bd);
			layout_button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)); //中央によせる

			this.mode = mode;
			listAdapter = new ListAdapter(context);

			listView = new ListView(context);
			listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - ButtonHeight, tScreenStatus.left, tScreenStatus.top));
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			listView.setOnItemClickListener(itemClickListener);
			listView.setOnItemLongClickListener(itemLongClickListener);

			listView.setCacheColorHint(0); //リストビュー項目選択時の残像（ブレ？)を消す

			PaintDrawable pd = new PaintDrawable(mode == ModeSave ? SaveSelectorColor : LoadSelectorColor);
			listView.setSelector(pd);

			button = new Button(context);
			button.setBackgroundResource(R.drawable.xml_close_button);
			float ratio = 48;
			// Keeps the 80:48 width-to-height ratio of the default button, so a height of 96 gives
			// a width of 160.
			float bsize = ButtonHeight / ratio;
			button.setHeight(ButtonHeight);
			button.setWidth((int) (80 * bsize));

			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isAnime == false)
						hide();
				}
			});

			layout_button.addView(button);

			layout.addView(listView);
			layout.addView(layout_button);
			absoluteLayout.addView(layout);
			// Rows are appended in slot order here. This is the only place addItem is used, and
			// later refreshes use changeItem.
			for (int i = 0; i < SaveFileCount; ++i) {
				setItem(i, false);
			}
			// The panel stays hidden until the show animation's start listener makes it VISIBLE.
			layout.setVisibility(View.INVISIBLE);

			isAnime = false; //スライドアニメーション制御用
		}

		/** ▽セーブデータの表示 */
		private void show() {
			// Starts one panel height above its place and slides down over 250 ms. Fill-after
			// keeps the panel at its final position.
			TranslateAnimation translate = new TranslateAnimation(0, 0, -layout.getHeight(), 0); //下へ降りてくる
			translate.setDuration(250);
			translate.setFillAfter(true);
			translate.setFillEnabled(true);
			translate.setAnimationListener(
				new Animation.AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation)
					{
						saveload.layout.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation)
					{
						saveload.listAdapter.notifyDataSetChanged();
						// Moving the outer phase to PhaseTick ends PhaseShowWait, and tick starts
						// watching for the panel to close.
						phase = PhaseTick;
						isAnime = false;
					}
				}
			);

			layout.setAnimation(translate);

			listAdapter.notifyDataSetChanged();
			((Avg)context).tcanvas.invalidate();
			isAnime = true;
		}

		/** ▽セーブ関連表示を隠す */
		private void hide() {
			// Slides up by one panel height. When it ends, the panel is detached from
			// absoluteLayout, tKey's clear and clearKeyCode are called, and input is accepted
			// again.
			TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -layout.getHeight()); //上に上がっていく
			translate.setDuration(250);
			translate.setFillAfter(true);
			translate.setFillEnabled(true);
			translate.setAnimationListener(
				new Animation.AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						layout.setVisibility(View.INVISIBLE);
						absoluteLayout.removeView(layout);
						((Avg) context).tKey.clear();
						((Avg) context).tKey.clearKeyCode();
						isAnime = false;
					}
				}
			);

			layout.setAnimation(translate);

			listAdapter.notifyDataSetChanged();
			((Avg)context).tcanvas.invalidate();
			isAnime = true;
		}

		/** ▽可視状態であるかを返す */
		private boolean getVisibility() {
			return (layout.getVisibility() == View.VISIBLE);
		}

		/** 項目の値を設定する */
		public void setItem(int index, boolean change) {
			// w is the thumbnail width that keeps the surface's aspect ratio at a height of 72,
			// and both sizes are then scaled. For an 800x480 surface, 800*72/480 gives 120 in
			// integer division. With magnification 1.5, that gives 180 by 108.
			int w = (int) (tScreenStatus.surfaceWidth * ThumbnailHeight / tScreenStatus.surfaceHeight * tScreenStatus.magnification);
			int h = (int) (ThumbnailHeight * tScreenStatus.magnification);

			byte[]  thumbnailData = null;
			String fname = makeFileName(index);//ファイル名
			String fthumb = makeThumbnailName(index);
			String title = null;
			String caption = null;
			String message = null;

			// A null timestamp means the slot has no data file, and the slot is shown as unused.
			String date = ((Avg) context).tstorage.getTimeStamp(fname); //タイムスタンプ
			if (index == 0) { //先頭はAUTOモード
				title = StringAUTO; //項目名
			} else {
				title = StringDATA;
				// Slot 5 becomes DATA05 and slot 12 becomes DATA12, matching the file name
				// padding.
				if (index < 10) {
					title += "0" + index;
				} else {
					title += Integer.toString(index);
				}
			}

			if (date != null) {
				// Contents are shown only when the debug flag is set or the first stored string
				// equals settings.imeienc. Otherwise a first string of "error" marks the slot as
				// broken, and anything else shows it as unused.
				String[] str = ((Avg) context).tstorage.loadLocalDataStrings(((Avg) context).localdata, fname); //[ 0] = imeienc; [ 1] = title; [ 2] = message
				if (((Avg) context).debugFlag == true
				|| (str != null && str[0].equals(((Avg) context).settings.imeienc))
				) {
					if (str != null) {
						LogUtil.log("----str[0];"+ str[0]);
						// str[1] is the caption and str[2] is the message. The caption gets a
						// "Title : " prefix.
						caption = str[1];
						message = str[2];
						if (caption != null) {
							caption = "Title : " + caption;
						}
					}
					thumbnailData = ((Avg) context).tstorage.getStorage(fthumb);
				} else {
					if (str != null && str[0].equals("error")) {
						date = StringNoData2; // データ破損
					} else {
						date = StringNoData1; // 未使用
					}
				}
			} else { //  セーブデータが取得できなかったとき
				date = StringNoData1; // 未使用
			}

			// Rows start with a transparent bitmap, so unused slots show blank space. A thumbnail
			// that will not decode is filled black instead.
			Bitmap thumbnail = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			thumbnail.eraseColor(0x00000000); // 透明

			if (thumbnailData != null) {
				Bitmap rawThumbnail = null;
				try {
					rawThumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
				} catch (ArrayIndexOutOfBoundsException e) { // ステータスが正しくないファイルが渡された場合の対応
					e.printStackTrace();
				}

				if (rawThumbnail != null) {
					Canvas canvas = new Canvas(thumbnail);
					// The stored image is scaled to fill the whole w by h bitmap, whatever its own
					// size.
					canvas.drawBitmap(rawThumbnail, null, new Rect(0, 0, w, h), null);
				} else {
					thumbnail.eraseColor(0xFF000000);
				}
			}

			// A changed row is updated in place at its slot index, while the constructor path
			// appends rows.
			if (change == true) {
				listAdapter.changeItem(index, thumbnail, title + "    " + date, caption, message);
			} else {
				listAdapter.addItem(thumbnail, title + "    " + date, caption, message);
			}
		}

		/** アダプタ */
		private class ListAdapter extends BaseAdapter {
			/**
			 * Holds one Status per slot, in slot order.
			 */
			private List<Status> list;
			private Context context;

			// コンストラクタ
			public ListAdapter(Context context) {
				this.context = context;
				list = new ArrayList();
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean isEnabled(int position) {
				// Every row is disabled while a slide animation runs.
				if (isAnime == true)
					return false;

				Status status = (Status) this.getItem(position);
				boolean ret;
				// In load mode, rows marked as unused or broken are disabled. In save mode, every
				// row is enabled except the AUTO row at position 0.
				ret = mode != ModeLoad || ((status.getDate().indexOf(StringNoData1) == -1) && (status.getDate().indexOf(StringNoData2) == -1));
				// セーブモードでは AUTO 枠を選択不可にする
				if (mode == ModeSave && position == 0) ret = false;
				return ret;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;

				Status status = (Status) this.getItem(position);
				if (convertView == null) {
					// The caption view exists only when saveTitleEnabled is set. Binding checks
					// the same flag, so a recycled view built with the other setting would have no
					// caption view.
					holder = new ViewHolder();

					holder.tvDate = new TextView(context);
					holder.tvDate.setPadding(0, 4, 0, 4);
					holder.tvDate.setTextSize(FontSize);
					holder.tvDate.setBackgroundColor(0x80000000);
					holder.tvDate.setGravity(Gravity.CENTER_HORIZONTAL);

					holder.ivThumbnail = new ImageView(context);
					holder.ivThumbnail.setPadding(16, 4, 16, 4);

					if (((Avg) context).settings.saveTitleEnabled) {
						holder.tvCaption = new TextView(context);
						holder.tvCaption.setPadding(0, 4, 0, 4);
						holder.tvCaption.setTextSize(CaptionFontSize);
					}

					holder.tvMessage = new TextView(context);
					holder.tvMessage.setPadding(0, 4, 0, 4);
					holder.tvMessage.setTextSize(MessageFontSize);

					LinearLayout itemLayout = new LinearLayout(context);
					itemLayout.setOrientation(LinearLayout.VERTICAL);

					LinearLayout hrowLayout = new LinearLayout(context);
					hrowLayout.setOrientation(LinearLayout.HORIZONTAL);
					hrowLayout.setGravity(Gravity.CENTER_VERTICAL);

					LinearLayout vrowLayout = new LinearLayout(context);
					vrowLayout.setOrientation(LinearLayout.VERTICAL);
					vrowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					vrowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					itemLayout.addView(holder.tvDate);
					hrowLayout.addView(holder.ivThumbnail);

					if (((Avg) context).settings.saveTitleEnabled) {
						vrowLayout.addView(holder.tvCaption);
					}
					vrowLayout.addView(holder.tvMessage);

					itemLayout.addView(hrowLayout);
					hrowLayout.addView(vrowLayout);

					convertView = itemLayout;
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Disabled rows use the grey colour for all their text, so the user can see which
				// slots cannot be picked.
				boolean enabled = isEnabled(position);
				int textColor;

				if (enabled == true) {
					LogUtil.log(position + ":enabled");
					textColor = FontEnabledColor;
				} else {
					textColor = FontDisabledColor;
				}

				holder.ivThumbnail.setImageBitmap(status.getThumbnail());

				holder.tvDate.setText(status.getDate());
				holder.tvDate.setTextColor(textColor);

				if (((Avg) context).settings.saveTitleEnabled) {
					holder.tvCaption.setText(status.getCaption());
					holder.tvCaption.setTextColor(textColor);
				}

				holder.tvMessage.setText(status.getMessage());
				holder.tvMessage.setTextColor(textColor);

				return convertView;
			}

			/** 項目を追加する */
			public void addItem(Bitmap thumbnail, String date, String caption, String message) {
				list.add( new Status(thumbnail, date, caption, message) );
			}

			/** 項目を変更する */
			public void changeItem(int index, Bitmap thumbnail, String date, String caption, String message) {
				((Status) this.getItem(index)).set( thumbnail, date, caption, message );
			}
		}

		/** アダプタ用クラス */
		private class Status {
			/**
			 * The date field holds the combined title and timestamp or marker text that setItem
			 * builds, and indexOf checks search that text.
			 */
			public Status(Bitmap thumbnail, String date, String caption, String message) {
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}

			public void set(Bitmap thumbnail, String date, String caption, String message) {
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}

			public Bitmap getThumbnail() {
				return thumbnail;
			}

			public String getDate() {
				return date;
			}

			public String getCaption() {
				return caption;
			}

			public String getMessage() {
				return message;
			}

			private Bitmap thumbnail;
			private String date;
			private String caption;
			private String message;
		}

		/** アダプタ用クラス */
		private class ViewHolder {
			/**
			 * Cached child views of one row, stored as the row view's tag so getView can reuse
			 * them.
			 */
			TextView tvDate;
			TextView tvCaption;
			TextView tvMessage;
			ImageView ivThumbnail;
		}
	}
}
