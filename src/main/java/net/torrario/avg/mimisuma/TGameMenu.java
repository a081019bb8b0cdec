/*
 * Builds and drives the game's Android options menu: initialize adds the items once,
 * onPrepareOptionsMenu shows, hides, enables and retitles them from the current game phase and
 * overlay state, and onOptionsItemSelected dispatches each choice to the game object or to
 * confirmation dialogs. The Context must be the Avg activity, since the methods cast it to reach
 * game state. The visible flag, exposed through getVisibility, stays true from menu preparation
 * until the menu closes, or, when a dialog was opened from it, until that dialog is answered or
 * cancelled; isDialog carries that distinction to onOptionsMenuClosed.
 */
package net.torrario.avg.mimisuma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class TGameMenu {

	private static final int MenuIDSave = 0;
	private static final int MenuIDLoad = 1;
	private static final int MenuIDConfig = 2;
	private static final int MenuIDTitle = 3;
	private static final int MenuIDCheckVersion = 4;
	private static final int MenuIDDeleteData = 5;
	private static final int MenuIDHelp = 6;
	private static final int MenuIDInformation = 7;
	private static final int MenuIDDebug = 8;
	private static final String MenuCaptionSave = "セーブ";
	private static final String MenuCaptionLoad = "ロード";
	private static final String MenuCaptionConfig = "環境設定";
	private static final String MenuCaptionTitle = "タイトルに戻る";
	private static final String MenuCaptionMemoryMode = "回想メニューに戻る";
	private static final String MenuCaptionCheckVersion = "バージョンチェック";
	private static final String MenuCaptionDeleteData = "データ削除";
	private static final String MenuCaptionHelp = "ヘルプ";
	private static final String MenuCaptionInformation = "バージョン情報 ";// 余白のため半角スペース
	private static final String MenuCaptionDebug = "debug";

	private Context context;
	private MenuItem menuItem0;
	private MenuItem menuItem1;
	private MenuItem menuItem2;
	private MenuItem menuItem3;
	private MenuItem menuItem4;
	private MenuItem menuItem5;
	private MenuItem menuItem6;
	private MenuItem menuItem7;
	private MenuItem menuItem8;
	private boolean visible;
	private boolean isDialog;

	TGameMenu(Context _context) {
		context = _context;
	}

	/**
	 * Must run before onPrepareOptionsMenu, which looks the items up by these IDs and retitles
	 * menuItem3. The debug item is added only when the game's debugFlag is set, and
	 * onPrepareOptionsMenu never touches it.
	 */
	public void initialize(Menu menu) {
		menuItem0 = menu.add(Menu.NONE, MenuIDSave, Menu.NONE,
				MenuCaptionSave);
		menuItem0.setIcon(R.drawable.ic_menu_save);

		menuItem1 = menu.add(Menu.NONE, MenuIDLoad, Menu.NONE,
				MenuCaptionLoad);
		menuItem1.setIcon(R.drawable.ic_menu_archive);

		menuItem2 = menu.add(Menu.NONE, MenuIDConfig, Menu.NONE,
				MenuCaptionConfig);
		menuItem2.setIcon(R.drawable.ic_menu_preferences);

		menuItem3 = menu.add(Menu.NONE, MenuIDTitle, Menu.NONE,
				MenuCaptionTitle);
		menuItem3.setIcon(R.drawable.ic_menu_revert);

		menuItem4 = menu.add(Menu.NONE, MenuIDCheckVersion, Menu.NONE,
				MenuCaptionCheckVersion);
		menuItem4.setIcon(R.drawable.ic_menu_search);

		menuItem5 = menu.add(Menu.NONE, MenuIDDeleteData, Menu.NONE,
				MenuCaptionDeleteData);
		menuItem5.setIcon(R.drawable.ic_menu_delete);

		menuItem6 = menu.add(Menu.NONE, MenuIDHelp, Menu.NONE, MenuCaptionHelp);
		menuItem6.setIcon(R.drawable.ic_menu_help);

		menuItem7 = menu.add(Menu.NONE, MenuIDInformation, Menu.NONE,
				MenuCaptionInformation);
		menuItem7.setIcon(R.drawable.ic_menu_info_details);
		if (((Avg) context).debugFlag) {
			menuItem8 = menu.add(Menu.NONE, MenuIDDebug, Menu.NONE,
					MenuCaptionDebug);
			menuItem8.setIcon(android.R.drawable.ic_menu_manage);
		}
	}

	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(MenuIDSave).setVisible(true);
		menu.findItem(MenuIDLoad).setVisible(true);
		menu.findItem(MenuIDConfig).setVisible(true);
		menu.findItem(MenuIDTitle).setVisible(true);
		// Save starts enabled only in the script, select and map tick phases or anywhere in the
		// inclusive PWait..PWaitLast range; later checks may still disable or hide it.
		int phase = ((Avg) context).getPhase();

		// セーブはゲーム進行中のフェーズでのみ有効
		if (phase == TStatus.PScriptTick || phase == TStatus.PSelectTick || phase == TStatus.PMapTick
				|| (phase >= TStatus.PWait && phase <= TStatus.PWaitLast)) {
			menu.findItem(MenuIDSave).setEnabled(true);
		} else {
			menu.findItem(MenuIDSave).setEnabled(false);
		}

		// Version check and data deletion appear only on the title screen, and are greyed out
		// while tDownloadFiles2 is busy.
		if (phase == TStatus.PTitleTick) {
			menu.findItem(MenuIDCheckVersion).setVisible(true);
			menu.findItem(MenuIDCheckVersion).setEnabled(
					!((Avg) context).tDownloadFiles2.isBusy());
			menu.findItem(MenuIDDeleteData).setVisible(true);
			menu.findItem(MenuIDDeleteData).setEnabled(
					!((Avg) context).tDownloadFiles2.isBusy());
		} else {
			menu.findItem(MenuIDCheckVersion).setVisible(false);
			menu.findItem(MenuIDDeleteData).setVisible(false);
		}

		// メモリーモード
		if (!((Avg) context).isMemorymodeFlag()) {
			menu.findItem(MenuIDLoad).setEnabled(true);
			menuItem3.setTitle(MenuCaptionTitle);
		} else {
			// Memory mode disables Save and Load and relabels the title item as a return to the
			// memory menu; this runs after the phase check, so it overrides a Save enabled there.
			menu.findItem(MenuIDSave).setEnabled(false);
			menu.findItem(MenuIDLoad).setEnabled(false);
			menuItem3.setTitle(MenuCaptionMemoryMode);
		}

		// An open log, config or save/load overlay, a busy HTTP client, or a disabled game menu
		// hides the four game items; the three optional screens are null-checked, tlog is not.
		// Help, Information and the title-only items stay as set above.
		if (!((Avg) context).isGameMenuEnabled()
				|| ((Avg) context).tlog.getVisible()
				|| (((Avg) context).tconfig != null && ((Avg) context).tconfig
						.getVisible())
				|| (((Avg) context).tSaveLoad != null && ((Avg) context).tSaveLoad
						.getVisible())
				|| (((Avg) context).tHttp != null && ((Avg) context).tHttp
						.isBusy())) {
			menu.findItem(MenuIDSave).setVisible(false);
			menu.findItem(MenuIDLoad).setVisible(false);
			menu.findItem(MenuIDConfig).setVisible(false);
			menu.findItem(MenuIDTitle).setVisible(false);
		}
		// Marks the menu as up for onOptionsItemSelected and resets isDialog, which only a
		// dialog-opening choice sets.
		visible = true; // メニュー表示状態true
		isDialog = false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		// A selection arriving after hide() or after the menu closed without a dialog is dropped.
		if (!visible) {
			return false;
		}
		switch (item.getItemId())
		// 各項目に対する処理系
		{
		case MenuIDSave:
			((Avg) context).tSaveLoad.showSave(((Avg) context).getPhase());
			res = true;
			break;
		case MenuIDLoad:
			((Avg) context).tSaveLoad.showLoad(((Avg) context).getPhase());
			res = true;
			break;
		case MenuIDConfig:
			((Avg) context).tconfig.show();
			res = true;
			break;
		// isDialog keeps visible true through onOptionsMenuClosed; the dialog's own buttons clear
		// it instead.
		case MenuIDTitle:
			isDialog = true;
			showReturnTitleDialog();
			res = true;
			break;
		// Opens settings.helpURL with an ACTION_VIEW intent in a new task; isDialog stays false,
		// so closing the menu clears visible.
		case MenuIDHelp:
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(((Avg) context).settings.helpURL));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Avg) context).startActivity(intent);
			break;
		case MenuIDInformation:
			isDialog = true;
			showInformationDialog();
			break;
		case MenuIDDebug:
			((Avg) context).tDebug.show();
			res = true;
			break;
		// start(true) is called only when no download is running, even if the item was enabled
		// when the menu was prepared.
		case MenuIDCheckVersion:
			if (!((Avg) context).tDownloadFiles2.isBusy()) {
				((Avg) context).tDownloadFiles2.start(true);
			}
			res = true;
			break;
		case MenuIDDeleteData: {
			// 削除するデータの種類を選ばせ、確認後に削除してアプリを終了する
			AlertDialog.Builder ad_menu = new AlertDialog.Builder(context);
			// Three dialog levels follow: choose scenario or save data, confirm, then a notice
			// that ends the app. The game phase is parked at -1 right after the first dialog is
			// shown, and every cancel path, by button or back, restores PTitleTick, the only phase
			// in which this item is shown.
			ad_menu.setMessage("削除するデータを選んでください");
			ad_menu.setPositiveButton("シナリオデータ",
					new DialogInterface.OnClickListener() {
						// Scenario data is removed through tstorage.rmgamedata; the confirmation
						// text says save data is kept.
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder ad_check = new AlertDialog.Builder(
									context);
							ad_check.setMessage("シナリオデータを削除します\n(セーブデータは削除されません)\nよろしいですか？");
							ad_check.setPositiveButton("実行",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											((Avg) context).tstorage
													.rmgamedata();
											// Once data is gone the app finishes whether the
											// notice's button is pressed or the notice is
											// cancelled.
											AlertDialog.Builder ad_finish = new AlertDialog.Builder(
													context);
											ad_finish.setMessage("削除しました\n\nアプリを終了します");
											ad_finish
													.setPositiveButton(
															"終了",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	((Avg) context)
																			.avgFinish();
																}
															});
											ad_finish
													.setOnCancelListener(new DialogInterface.OnCancelListener() {
														public void onCancel(
																DialogInterface dialog) {
															((Avg) context)
																	.avgFinish();
														}
													});
											ad_finish.setCancelable(true);
											ad_finish.create().show();
										}
									});
							ad_check.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											((Avg) context)
													.setPhase(TStatus.PTitleTick);
										}
									});
							ad_check.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									((Avg) context)
											.setPhase(TStatus.PTitleTick);
								}
							});
							ad_check.setCancelable(true);
							ad_check.create().show();
						}
					});
			ad_menu.setNeutralButton("セーブデータ",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder ad_check = new AlertDialog.Builder(
									context);
							ad_check.setMessage("全てのセーブデータを削除します\nよろしいですか？");
							ad_check.setPositiveButton("実行",
									new DialogInterface.OnClickListener() {
										// Save-data deletion removes the save directory and sets
										// notSaveFinish on the game before showing the finishing
										// notice.
										public void onClick(
												DialogInterface dialog,
												int which) {
											((Avg) context).tstorage
													.rmsavedir();
											((Avg) context).notSaveFinish = true;
											AlertDialog.Builder ad_finish = new AlertDialog.Builder(
													context);
											ad_finish.setMessage("削除しました\n\nアプリを終了します");
											ad_finish
													.setPositiveButton(
															"終了",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	((Avg) context)
																			.avgFinish();
																}
															});
											ad_finish
													.setOnCancelListener(new DialogInterface.OnCancelListener() {
														public void onCancel(
																DialogInterface dialog) {
															((Avg) context)
																	.avgFinish();
														}
													});
											ad_finish.setCancelable(true);
											ad_finish.create().show();
										}
									});
							ad_check.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											((Avg) context)
													.setPhase(TStatus.PTitleTick);
										}
									});
							ad_check.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									((Avg) context)
											.setPhase(TStatus.PTitleTick);
								}
							});
							ad_check.setCancelable(true);
							ad_check.create().show();
						}
					});
			ad_menu.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((Avg) context).setPhase(TStatus.PTitleTick);
						}
					});
			ad_menu.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					((Avg) context).setPhase(TStatus.PTitleTick);
				}
			});
			ad_menu.setCancelable(true);
			ad_menu.create().show();
			((Avg) context).setPhase(-1);
			res = true;
		}
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * When the menu closed because a dialog was opened, visible is left to that dialog's handlers;
	 * otherwise it is cleared. isDialog is reset either way.
	 */
	public void onOptionsMenuClosed(Menu menu) // オプションメニューが完全に閉じられたあとにこのメソッドが呼ばれる。
	{
		if (!isDialog) {
			visible = false; // メニューが非表示の時にdialogではない場合
		}
		isDialog = false;
	}

	public boolean getVisibility() {
		return visible;
	}

	public void hide() {
		visible = false;
	}

	/**
	 * Text and target depend on memory mode: yes goes to PTitleStart in normal play or
	 * PTitleMemoryModeReturn in memory mode, then clears the script and calls tcanvas.setWipe(2,
	 * null, 0). Yes, no and cancel all clear visible, ending the state isDialog kept alive.
	 */
	private void showReturnTitleDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		if (!((Avg) context).isMemorymodeFlag()) {
			dlg.setMessage("タイトルに戻りますか");
		} else {
			dlg.setMessage("回想メニューに戻りますか");
		}
		dlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!((Avg) context).isMemorymodeFlag()) {
					((Avg) context).setPhase(TStatus.PTitleStart);
				} else {
					((Avg) context).setPhase(TStatus.PTitleMemoryModeReturn);
				}
				((Avg) context).cleanScript();
				((Avg) context).tcanvas.setWipe(2, null, 0);
				visible = false; // メニュー非表示

			}
		});
		dlg.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				visible = false; // メニュー非表示
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				visible = false; // メニュー非表示
			}
		});
		dlg.setCancelable(true);
		dlg.create().show();
	}

	/**
	 * Concatenates the lines of the "help" text from tstorage without separators and renders them
	 * as HTML in a scrolling TextView that turns web URLs into links.
	 */
	private void showHelpDialog() {
		// ヘルプを読み込む
		List<String> txtList = ((Avg) context).tstorage.loadText("help");
		String txt = "";
		for (int i = 0; i < txtList.size(); i++) {
			txt += txtList.get(i);
		}
		// ヘルプにある画像タグを画像に対応させる
		Html.ImageGetter imgGetter = new Html.ImageGetter() {
			// An img tag's src is looked up as a drawable resource name in this package; bounds
			// are set to the intrinsic size because Html draws an image only within the bounds its
			// getter gives it.
			@Override
			public Drawable getDrawable(String source) {
				// sourceにはres/drawableのファイル名が渡される。
				int id = context.getResources().getIdentifier(source,
						"drawable", context.getPackageName());
				Drawable drawable = context.getResources().getDrawable(id);
				int width = drawable.getIntrinsicWidth();
				int height = drawable.getIntrinsicHeight();
				drawable.setBounds(0, 0, width, height);
				return drawable;
			}
		};
		Spanned htmltxt = Html.fromHtml(txt, imgGetter, null);
		// テキストビューにヘルプの文字列を詰め込む
		TextView tview = new TextView(context);
		tview.setAutoLinkMask(Linkify.WEB_URLS);
		tview.setText(htmltxt);
		// スクロールビューにテキストビューを詰め込む
		ScrollView scrollview = new ScrollView(context);
		scrollview.addView(tview);
		// アラートダイアログにスクロールビューを詰め込む
		AlertDialog.Builder ad_help = new AlertDialog.Builder(context);
		ad_help.setIcon(R.drawable.icon);
		ad_help.setView(scrollview);
		ad_help.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				visible = false; // メニュー非表示
			}
		});
		ad_help.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				visible = false; // メニュー非表示
			}
		});
		ad_help.setCancelable(true);
		ad_help.create().show();
	}

	/**
	 * The title is the app name plus " Ver. " and the package versionName; if the package lookup
	 * fails the title is just the app name. The body is the string resource whose ID
	 * getInformationMessage returns, with web URLs made clickable.
	 */
	private void showInformationDialog() {
		String versionName = context.getString(R.string.app_name);
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(
					context.getPackageName(), 0);
			versionName += " Ver. " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		TextView tview = new TextView(context);
		tview.setAutoLinkMask(Linkify.WEB_URLS);
		tview.setText(context.getString(((Avg) context).getInformationMessage()));

		ScrollView scrollview = new ScrollView(context);
		scrollview.addView(tview);

		AlertDialog.Builder ad_info = new AlertDialog.Builder(context);
		ad_info.setIcon(R.drawable.icon);
		ad_info.setTitle(versionName);
		ad_info.setView(scrollview);
		ad_info.setPositiveButton(R.string.infomation_dialog_close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						visible = false; // メニュー非表示
					}
				});
		ad_info.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				visible = false; // メニュー非表示
			}
		});
		ad_info.setCancelable(true);
		ad_info.create().show();
	}

}
