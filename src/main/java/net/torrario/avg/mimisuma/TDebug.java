/*
 * An in-game debug overlay that lets a maintainer view and change the flags and settings held by
 * the Avg activity. The constructor builds a semi-transparent full-screen LinearLayout holding a
 * ListView once. show() attaches it to the given AbsoluteLayout, and back() either returns to the
 * main menu or detaches it. The single mode field is shared state: makeMainMenu and makeFlagMenu
 * refill the adapter and set it, and both getView and the click listener branch on it, so flag
 * rows are drawn from live flag values rather than stored captions. Boolean flags toggle on tap,
 * while integer flags open a keypad dialog whose value is written back on confirm.
 */
package net.torrario.avg.mimisuma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * デバッグクラス。各種変数の参照、設定、状態の変更等を行う
 * 全画面に半透明の画像を被せてリストを表示させたり、隅に文字を表示させたりして実現している
 */
public class TDebug {
	/** メインメニュー メニューID */
	private static final int MainMenuIDGlobalFlag = 0; /** グローバルフラグメニュー */
	private static final int MainMenuIDTitleFlag = 1;  /** タイトルメニュー表示メニュー(title flag) */
	private static final int MainMenuIDAlbumFlag = 2;  /** CG モードメニュー(album flag) */
	private static final int MainMenuIDMemoryFlag = 3; /** おもいで経験フラグメニュー */
	private static final int MainMenuIDSelectFlag = 4; /** 選択肢フラグメニュー */
	private static final int MainMenuIDOtherFlag = 5;  /** その他フラグメニュー */
	private static final int MainMenuIDLocalFlag = 6;  /** ローカルフラグメニュー */
	/**
	 * These IDs are row positions and must stay in the same order as the addItem calls in
	 * makeMainMenu, because onItemClick compares the clicked position against them.
	 */
	private static final int MainMenuIDStatus = 7;     /** ステータス */
	
	/** その他メニュー メニューID */
	private static final int OtherMenuIDAdult = 0; /** 成人識別 */
	/**
	 * Row positions in the two-row list that makeFlagMenu builds for ModeOtherFlagMenu.
	 */
	private static final int OtherMenuIDBuy   = 1; /** 購入済フラグ */
	
	/** モード種別 */
	private static final int ModeHidden          = 0; /** 隠れている */
	private static final int ModeMainMenu        = 1; /** メインメニュー表示中 */
	private static final int ModeGlobalFlagMenu  = 2; /** グローバルフラグメニュー */
	private static final int ModeTitleFlagMenu   = 3; /** タイトルメニュー表示メニュー(title flag) */
	private static final int ModeAlbumFlagMenu   = 4; /** CG モードメニュー(album flag) */
	private static final int ModeMemoryFlagMenu  = 5; /** おもいで経験フラグメニュー */
	private static final int ModeSelectFlagMenu  = 6; /** 選択肢フラグメニュー */
	private static final int ModeOtherFlagMenu   = 7; /** その他フラグメニュー */
	/**
	 * Modes 2 to 8 are flag lists; back() returns any of them to the main menu, and ModeHidden
	 * means the overlay is not attached.
	 */
	private static final int ModeLocalFlagMenu   = 8; /** ローカルフラグメニュー */
	
	/** メインメニュー表記 */
	private static final String DebugMenuCaptionGlobalFlag = "global flag";
	private static final String DebugMenuCaptionTitleFlag  = "title flag";
	private static final String DebugMenuCaptionAlbumFlag  = "album flag";
	private static final String DebugMenuCaptionMemoryFlag = "memory flag";
	private static final String DebugMenuCaptionSelectFlag = "select flag";
	private static final String DebugMenuCaptionOtherFlag  = "other flag";
	private static final String DebugMenuCaptionLocalFlag  = "local flag";
	private static final String DebugMenuCaptionStatus     = "status";
	
	/** その他メニュー表記 */
	private static final String DebugMenuCaptionAdultFlag = "adult(a)";
	private static final String DebugMenuCaptionBuyFlag   = "buy(b)";
	
	/**
	 * ARGB black with alpha 0xC0 (192 of 255), so the game screen stays dimly visible behind the
	 * list.
	 */
	private static final int BackgroundColor = 0xC0000000;   /** 背景色 */
	/**
	 * Passed to setTextSize for every row caption.
	 */
	private static final int FontSize = 24;
	
	/**
	 * Half-transparent grey used as the list selector, so the pressed row is highlighted without
	 * hiding its text.
	 */
	private static final int SelectCursorColor = 0x80808080;
	
	private LinearLayout layout;
	private ListView listView;
	private ListAdapter listAdapter;
	private TextView textView;
	
	private TextView tvFlagMenu;
	/**
	 * Held as a long so that appending a digit can briefly go past the int range before the keypad
	 * listener clamps it; it is cast to int only on confirm.
	 */
	private long intFlagMenu;
	/**
	 * Row index of the most recent list click; the value dialog and its confirm handler use it to
	 * pick which flag to write.
	 */
	private int lastPosition;
	/**
	 * Flag label plus a blank line; the keypad listener appends the number being typed to it on
	 * each press.
	 */
	private String stringFlagMenu;
	
	private Context context;
	private AbsoluteLayout absoluteLayout;
	/**
	 * Holds one of the Mode constants and decides both how rows are rendered and what a click
	 * does.
	 */
	private int mode;
	
	/**
	* コンストラクタ
	* @param context コンテキスト
	* @param absoluteLayout ビュー
	*/
	TDebug(Context context, AbsoluteLayout absoluteLayout) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		
		// メインレイアウト生成
		layout = new LinearLayout(context);
		layout.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, ListView.LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(BackgroundColor);
		
		// リスト
		listAdapter = new ListAdapter(context);
		listView = new ListView(context);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, ListView.LayoutParams.FILL_PARENT));
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		// A cache color hint of 0 keeps the list's scrolling cache transparent, so the dark
		// background is not painted over while scrolling.
		listView.setCacheColorHint(0);
		listView.setSelector(new PaintDrawable(SelectCursorColor));
		
		// 追加(画面表示してない)
		layout.addView(listView);
		
		// The overlay is built but not attached until show() is called.
		mode = ModeHidden;
	}
	
	/** デバッグウィンドウを開く */
	public void show() {
		// Only attaches when hidden; adding the same layout a second time would fail because it
		// would already have a parent.
		if(mode == ModeHidden) {
			makeMainMenu();
			absoluteLayout.addView(layout);
		}
	}
	
	/** 前に戻る */
	public void back() {
		// In ModeHidden nothing happens.
		switch(mode) {
		case ModeMainMenu:         // メインメニュー表示中
			// テストメニューを閉じる
			absoluteLayout.removeView(layout);
			mode = ModeHidden;
			break;
		case ModeGlobalFlagMenu:  /** グローバルフラグメニュー */
		case ModeTitleFlagMenu:   /** タイトルメニュー表示メニュー(title flag) */
		case ModeAlbumFlagMenu:   /** CG モードメニュー(album flag) */
		case ModeMemoryFlagMenu:  /** おもいで経験フラグメニュー */
		case ModeSelectFlagMenu:  /** 選択肢フラグメニュー */
		case ModeOtherFlagMenu:   /** その他フラグメニュー */
		case ModeLocalFlagMenu:   /** ローカルフラグメニュー*/
			// メインメニュー表示
			makeMainMenu();
			break;
		}
	}
	
	/** 画面に表示しているかただけ返す */
	public boolean getVisibility() {
		return mode != ModeHidden;
	}
	
	/** テキスト表示 */
	private void showTextView() {
		// The status text is added straight to absoluteLayout, not to the overlay, so it stays on
		// screen after back() closes the menu.
		if(textView == null) {
			textView = new TextView(context);
			textView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, ListView.LayoutParams.FILL_PARENT));
			// Bottom gravity on a full-screen view puts the text along the bottom edge, with a
			// dark shadow offset by 2 pixels for contrast.
			textView.setGravity(Gravity.BOTTOM);
			textView.setShadowLayer(1, 2, 2, 0xff202020);
			absoluteLayout.addView(textView);
		}
	}
	
	/** テキスト削除 */
	private void hideTextView() {
		if(textView != null) {
			absoluteLayout.removeView(textView);
			textView = null;
		}
	}
	
	/** メインメニュー表示 */
	private void makeMainMenu() {
		// The order of these captions sets the row positions that the MainMenuID constants refer
		// to.
		listAdapter.clearItem();
		listAdapter.addItem(DebugMenuCaptionGlobalFlag);
		listAdapter.addItem(DebugMenuCaptionTitleFlag);
		listAdapter.addItem(DebugMenuCaptionAlbumFlag);
		listAdapter.addItem(DebugMenuCaptionMemoryFlag);
		listAdapter.addItem(DebugMenuCaptionSelectFlag);
		listAdapter.addItem(DebugMenuCaptionOtherFlag);
		listAdapter.addItem(DebugMenuCaptionLocalFlag);
		listAdapter.addItem(DebugMenuCaptionStatus);
		listAdapter.notifyDataSetChanged();
		mode = ModeMainMenu;
	}
	
	/** フラグメニュー表示 */
	private void makeFlagMenu(int mode) {
		// Flag rows get a null caption because getView asks getFlagName for their text; the row
		// count matches the size of each flag set.
		listAdapter.clearItem();
		
		if(mode == ModeGlobalFlagMenu) {
			for(int i = 0; i < ((Avg)context).settings.globalFlagSize; i++) {
				listAdapter.addItem(null);
			}
		} else
		if(mode == ModeTitleFlagMenu) {
			for(int i = 0; i < TTitleMenu.MenuBufferCount; i++) {
				listAdapter.addItem(null);
			}
		} else
		if(mode == ModeAlbumFlagMenu) {
			for(int i = 0; i < ((Avg)context).settings.albumFlagSize; i++) {
				listAdapter.addItem(null);
			}
		} else
		if(mode == ModeMemoryFlagMenu) {
			for(int i = 0; i < ((Avg)context).settings.memoryFlagSize; i++) {
				listAdapter.addItem(null);
			}
		} else
		if(mode == ModeSelectFlagMenu) {
			for(int i = 0; i < ((Avg)context).settings.selectFlagSize; i++) {
				listAdapter.addItem(null);
			}
		} else
		if(mode == ModeOtherFlagMenu) {
			// Exactly two rows, matching OtherMenuIDAdult and OtherMenuIDBuy.
			listAdapter.addItem(null);
			listAdapter.addItem(null);
		} else
		if(mode == ModeLocalFlagMenu) {
			// One list covers both local ranges, indexed continuously; rows at or after
			// localFlagSize belong to the second range.
			for(int i = 0; i < ((Avg)context).settings.localFlagSize + ((Avg)context).settings.localFlagSize2; i++) {
				listAdapter.addItem(null);
			}
		}
		
		listAdapter.notifyDataSetChanged();
		// The parameter shadows the field, so this.mode is needed to store it.
		this.mode = mode;
	}
	
	/** 各項目のもじれつを取得 */
	private String getFlagName(int position) {
		// Stays null when mode is not a flag mode or the other-menu position is unknown.
		String ret = null;
		
		if(mode == ModeGlobalFlagMenu) { // 1:1
			// For example, position 3 holding 5 gives "g03 5".
			ret = String.format("g%02d %d", position, ((Avg)context).globaldata.flags.getGlobalFlag(position));
		} else
		if(mode == ModeTitleFlagMenu) { // name + 1:1
			// The flag name is right-aligned in 10 characters and the boolean left-aligned in 5,
			// so position 2 set to true reads as the name, then "(t02) true ".
			ret = String.format("%10s(t%02d) %-5s", ((Avg)context).ttitlemenu.getFlagName(position), position, ((Avg)context).globaldata.flags.getTitleMenuFlag(position));
		} else
		if(mode == ModeAlbumFlagMenu) { // 1:1
			// Position 7 unset gives "CG007 false".
			ret = String.format("CG%03d %-5s", position, ((Avg)context).globaldata.flags.getAlbumFlag(position));
		} else
		if(mode == ModeMemoryFlagMenu) { // 1:1
			ret = String.format("Memory%02d %-5s", position, ((Avg)context).globaldata.flags.getMemoryFlag(position));
		} else
		if(mode == ModeSelectFlagMenu) {
			ret = String.format("Select%02d %d", position, ((Avg)context).globaldata.flags.getSelectFlag(position));
		} else
		if(mode == ModeOtherFlagMenu) {
			if(position == OtherMenuIDAdult) {
				// %8s right-aligns each caption to 8 characters; "adult(a)" fills it exactly and
				// "buy(b)" gets two leading spaces, so the values line up.
				ret = String.format("%8s %-5s", DebugMenuCaptionAdultFlag, ((Avg)context).settings.adultMode);
			} else
			if(position == OtherMenuIDBuy) {
				ret = String.format("%8s %-5s", DebugMenuCaptionBuyFlag, ((Avg)context).authentication.bought);
			} 
		} else
		if(mode == ModeLocalFlagMenu) { // 1:1
			if(position < ((Avg)context).settings.localFlagSize) {
				ret = String.format("f%02d %d", position, ((Avg)context).localdata.flags.getLocalFlag(position));
			} else {
				// The w number is the index within the second range; with localFlagSize 10,
				// position 12 reads "f12(w02)" followed by its value.
				ret = String.format("f%02d(w%02d) %d", position, position - ((Avg)context).settings.localFlagSize, ((Avg)context).localdata.flags.getLocalFlag(position));
			}
		}
		return ret;
	}
	
	/** フラグ値設定ダイアログ */
	private void showFlagMenuDialog() {
		
		// This local layout shadows the overlay field and belongs only to the dialog.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout l0 = new LinearLayout(context);
		l0.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout l1 = new LinearLayout(context);
		l1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout l2 = new LinearLayout(context);
		l2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout l3 = new LinearLayout(context);
		l3.setOrientation(LinearLayout.HORIZONTAL);
		l3.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams llp = 
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// With full width and right gravity, the sign and clear buttons sit at the right end of
		// the top row beside the label.
		llp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		l3.setLayoutParams(llp);
		
		tvFlagMenu = new TextView(context);
		// Entry always starts at 0 rather than the flag's current value, which is shown in the
		// label above it.
		stringFlagMenu = getFlagName(lastPosition) + "\n\n";
		intFlagMenu = 0;
		tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
		tvFlagMenu.setPadding(8, 4, 0, 4);
		
		// One listener serves all twelve buttons and tells them apart by tag: 0 to 9 are digits,
		// 10 flips the sign and 11 clears.
		ClickListener listener = new ClickListener();
		Button b0 = new Button(context);
		b0.setText(" ０ ");
		b0.setTag(0);
		b0.setOnClickListener(listener);
		Button b1 = new Button(context);
		b1.setText(" １ ");
		b1.setTag(1);
		b1.setOnClickListener(listener);
		Button b2 = new Button(context);
		b2.setText(" ２ ");
		b2.setTag(2);
		b2.setOnClickListener(listener);
		Button b3 = new Button(context);
		b3.setText(" ３ ");
		b3.setTag(3);
		b3.setOnClickListener(listener);
		Button b4 = new Button(context);
		b4.setText(" ４ ");
		b4.setTag(4);
		b4.setOnClickListener(listener);
		Button b5 = new Button(context);
		b5.setText(" ５ ");
		b5.setTag(5);
		b5.setOnClickListener(listener);
		Button b6 = new Button(context);
		b6.setText(" ６ ");
		b6.setTag(6);
		b6.setOnClickListener(listener);
		Button b7 = new Button(context);
		b7.setText(" ７ ");
		b7.setTag(7);
		b7.setOnClickListener(listener);
		Button b8 = new Button(context);
		b8.setText(" ８ ");
		b8.setTag(8);
		b8.setOnClickListener(listener);
		Button b9 = new Button(context);
		b9.setText(" ９ ");
		b9.setTag(9);
		b9.setOnClickListener(listener);
		Button b10 = new Button(context);
		b10.setText(" － ");
		b10.setTag(10);
		b10.setOnClickListener(listener);
		Button b11 = new Button(context);
		b11.setText(" Ｃ ");
		b11.setTag(11);
		b11.setOnClickListener(listener);
		
		// Layout: label with sign and clear on the top row, digits 0 to 4 on the second row and 5
		// to 9 on the third.
		l3.addView(b10);
		l3.addView(b11);
		
		l0.addView(tvFlagMenu);
		l0.addView(l3);
		l1.addView(b0);
		l1.addView(b1);
		l1.addView(b2);
		l1.addView(b3);
		l1.addView(b4);
		l2.addView(b5);
		l2.addView(b6);
		l2.addView(b7);
		l2.addView(b8);
		l2.addView(b9);
		layout.addView(l0);
		layout.addView(l1);
		layout.addView(l2);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		// Only the global, select and local modes are written, the same modes for which
		// onItemClick opens this dialog; the keypad listener keeps intFlagMenu within int range,
		// so the cast keeps its value.
		builder.setPositiveButton("決定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				if(mode == ModeGlobalFlagMenu) {
					((Avg)context).globaldata.flags.setGlobalFlag(lastPosition, (int)intFlagMenu);
				} else
				if(mode == ModeSelectFlagMenu) {
					((Avg)context).globaldata.flags.setSelectFlag(lastPosition, (int)intFlagMenu);
				} else
				if(mode == ModeLocalFlagMenu) {
					((Avg)context).localdata.flags.setLocalFlag(lastPosition, (int)intFlagMenu);
				}
				// Redraws the rows so the edited flag shows its new value.
				listAdapter.notifyDataSetChanged();
			}
		});
		// Cancelling or dismissing the dialog discards the typed value.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.setCancelable(true);
		builder.create().show();
		
	}
	/** フラグ値設定ダイアログ イベント */
	class ClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// タグで取得
			int click = Integer.parseInt(""+v.getTag());
			
			// 0〜9は既存数値への追加
			if(click <= 9) {
				// The sign decides whether a digit extends the magnitude upward or downward: -12
				// followed by 3 becomes -123. Because negating 0 leaves 0, digits must be typed
				// before pressing the sign key.
				if(intFlagMenu >= 0) {
					intFlagMenu = intFlagMenu * 10 + click;
					// Clamp example: 2147483647 followed by 5 gives 21474836475 in the long, which
					// is reset to 2147483647.
					if(intFlagMenu > Integer.MAX_VALUE) {
						intFlagMenu = Integer.MAX_VALUE;
					}
				} else {
					intFlagMenu = intFlagMenu * 10 - click;
					if(intFlagMenu < Integer.MIN_VALUE) {
						intFlagMenu = Integer.MIN_VALUE;
					}
				}
			}
			// −で符号反転
			else if(click == 10) {
				// Negating -2147483648 gives 2147483648, one past the int maximum, so it is
				// clamped to 2147483647.
				intFlagMenu = intFlagMenu * -1;
				if(intFlagMenu > Integer.MAX_VALUE) {
					intFlagMenu = Integer.MAX_VALUE;
				}
			}
			// Ｃでクリア
			else if(click == 11) {
				intFlagMenu = 0;
			}
			
			tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
			
		}
	}
	
	/**
	 * デバッグリスト作成用アダプタ
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context;
		private List<Status> list;

		public ListAdapter(Context context) {
			this.context = context;
			list = new ArrayList<Status>();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// For flag rows this item's caption is null; it is read only in the main menu.
			Status it = (Status)getItem(position);

			// Recycled row views keep their TextView in a ViewHolder stored as the tag, so it is
			// created only for a new view.
			if(convertView == null) {
				holder = new ViewHolder();

				// caption
				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0, 4, 0, 4);
				holder.tvCaption.setTextSize(FontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

				LinearLayout ll = new LinearLayout(context);
				ll.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.addView(holder.tvCaption);
				
				convertView = ll;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Flag rows are rebuilt from getFlagName on every draw, which is why
			// notifyDataSetChanged alone is enough to show a changed value.
			if(mode == ModeMainMenu) {
				holder.tvCaption.setText(it.getCaption());
			} 
			else if(mode == ModeGlobalFlagMenu ||
				mode == ModeTitleFlagMenu ||
				mode == ModeAlbumFlagMenu ||
				mode == ModeMemoryFlagMenu ||
				mode == ModeSelectFlagMenu ||
				mode == ModeOtherFlagMenu ||
				mode == ModeLocalFlagMenu) {
				
				holder.tvCaption.setText(getFlagName(position));
			} 
			
			return convertView;
		}
		
		public void addItem(String caption) {
			list.add(new Status(caption));
		}
		
		public void clearItem() {
			list.clear();
		}
	}
	private class ViewHolder {
		TextView tvCaption;
	}
	/**
	 * Holds one row's caption; only main menu rows carry a non-null one.
	 */
	private class Status {
		private String caption;
		
		public Status(String caption) {
			this.caption = caption;
		}
		
		public String getCaption() {
			return caption;
		}
	}
	
	/** listView アイテムクリック */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stored before the switch so that showFlagMenuDialog and its confirm handler know
			// which flag was chosen.
			lastPosition = position;
			switch(mode) {
				case ModeMainMenu:         // メインメニュー表示中
					switch(position) {
					case MainMenuIDGlobalFlag: /** グローバルフラグメニュー */
						makeFlagMenu(ModeGlobalFlagMenu);
						break;
					case MainMenuIDTitleFlag: /** タイトルメニュー表示メニュー(title flag) */
						makeFlagMenu(ModeTitleFlagMenu);
						break;
					case MainMenuIDAlbumFlag: /** CG モードメニュー(album flag) */
						makeFlagMenu(ModeAlbumFlagMenu);
						break;
					case MainMenuIDMemoryFlag: /** おもいで経験フラグメニュー */
						makeFlagMenu(ModeMemoryFlagMenu);
						break;
					case MainMenuIDSelectFlag: /** 選択肢フラグメニュー */
						makeFlagMenu(ModeSelectFlagMenu);
						break;
					case MainMenuIDOtherFlag: /** その他フラグメニュー */
						makeFlagMenu(ModeOtherFlagMenu);
						break;
					case MainMenuIDLocalFlag: /** ローカルフラグメニュー */
						makeFlagMenu(ModeLocalFlagMenu);
						break;
					case MainMenuIDStatus: /** ステータス表示の切り替え */
						// Toggles the bottom status text, which statusRender then fills in.
						if(textView == null) {
							showTextView();
						} else {
							hideTextView();
						}
						break;
					}
					break;
				// Boolean flags flip on a single tap, with no confirmation step.
				case ModeAlbumFlagMenu:   /** CG モードメニュー(album flag) */
					((Avg)context).globaldata.flags.setAlbumFlag(position, 
							!((Avg)context).globaldata.flags.getAlbumFlag(position));
					listAdapter.notifyDataSetChanged(); // 変更を画面に反映
					break;
				case ModeTitleFlagMenu:   /** タイトルメニュー表示メニュー(title flag) */
					((Avg)context).globaldata.flags.setTitleMenuFlag(position, 
						!((Avg)context).globaldata.flags.getTitleMenuFlag(position));
					listAdapter.notifyDataSetChanged(); // 変更を画面に反映
					break;
				case ModeGlobalFlagMenu:  /** グローバルフラグメニュー */
				case ModeSelectFlagMenu:  /** 選択肢フラグメニュー */
				case ModeLocalFlagMenu:   /** ローカルフラグメニュー*/
					showFlagMenuDialog();
					break;
				case ModeMemoryFlagMenu:  /** おもいで経験フラグメニュー */
					((Avg)context).globaldata.flags.setMemoryFlag(position,
							!((Avg)context).globaldata.flags.getMemoryFlag(position));
					listAdapter.notifyDataSetChanged(); // 変更を画面に反映
					break;
				case ModeOtherFlagMenu:   /** その他フラグメニュー */
					// adultMode is flipped with no save call here, whereas bought is also passed
					// to authentication.save() after flipping.
					if(position == OtherMenuIDAdult) {
						((Avg)context).settings.adultMode = !((Avg)context).settings.adultMode;
					} 
					else if(position == OtherMenuIDBuy) {
						((Avg)context).authentication.bought = !((Avg)context).authentication.bought;
						((Avg)context).authentication.save();
					} 
					listAdapter.notifyDataSetChanged(); // 変更を画面に反映
					break;
			}
		}
	};
	
	/** リスト長タップ */
	private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning true marks the long press as handled, so it does nothing and is not also
			// treated as a normal item click.
			return true;
		}
	};
	
	/** デバッグ文字列を更新 */
	public void statusRender() {
		// Does nothing unless the status text is shown; the text changes only when this is called,
		// as the phase on one line and then the script name, counter and source size, e.g.
		// name:12/340.
		if (textView != null) {
			String text = TStatus.getPhaseString(((Avg)context).getPhase());
			text += "\n" + ((Avg)context).localdata.script.getStatus().getName() + ":" +
				((Avg)context).tScript.getScriptCounter() + "/" + ((Avg)context).tScript.getScriptSourceSize();
			textView.setText(text);
		}
	}
	
}
