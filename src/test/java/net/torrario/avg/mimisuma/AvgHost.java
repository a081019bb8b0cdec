/*
 * Runs the Avg activity under Robolectric as a fake 768x432 device. Static helpers put text, zip
 * packs and one-colour images into the external files folder before start() builds the activity.
 * start() takes it through create, start, resume and visible, idles the main looper and gives it
 * window focus. From then on, each frame() moves the shadow clock on by 30 ms, runs the
 * main-looper tasks that are due, lays out the decor view and draws it into an off-screen bitmap
 * that pixel() and shot() read. The input helpers send their events and then run frames, so the
 * game has reacted before the test checks its state.
 */
package net.torrario.avg.mimisuma;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric 上で端末の役をする: Avg を Android と同じ順に起こし、
 * 30ms ごとにメインルーパーを進めて画面を描き、タッチ・キー・メニュー・ダイアログの操作を渡す。
 */
public class AvgHost {
	/**
	 * How far the clock moves per frame. wait and until count in these steps, so wait(100) runs
	 * four frames (t = 0, 30, 60, 90).
	 */
	public static final int FrameMillis = 30;

	/**
	 * Kept so that tests can drive the lifecycle later, for example pause().stop().destroy().
	 */
	public ActivityController<Avg> controller;
	public Avg avg;
	/**
	 * Redrawn on every frame, so pixel() only ever sees the last frame drawn.
	 */
	private Bitmap screen;
	/**
	 * Null until the first menu() call, which creates it.
	 */
	private RoboMenu menu;
	/**
	 * Bound to screen once in start() and reused by every frame.
	 */
	private Canvas screenCanvas;

	/** 保存フォルダ（Avg を起こす前にファイルを置ける） */
	public static File storage() {
		// Avg reads the same folder, so files written here before start() are already in place
		// when it starts.
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/** 保存フォルダに UTF-8 のテキストファイルを書く */
	public static void write(String name, String text) throws IOException {
		write(name, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void write(String name, byte[] data) throws IOException {
		File file = new File(storage(), name);
		// Creates folders for names with a slash, such as "script/start.src".
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	/** パック（zip）の中身を作る: 名前, テキスト, 名前, テキスト, ... */
	public static byte[] pack(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The entries must come in name/text pairs; with an odd count, the last name has no
			// text and the call fails with ArrayIndexOutOfBoundsException. With no entries, the
			// result is an empty zip.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** 保存フォルダに一色の画像を書く（拡張子が .png なら PNG、ほかは JPEG） */
	public static void writeImage(String name, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The quality value 90 only affects JPEG; Android ignores it for PNG.
		bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		write(name, out.toByteArray());
	}

	/** 端末 ID を決めて Avg を起動する（create, start, resume, 表示, フォーカス） */
	public static AvgHost start(String androidId) {
		// Set before the activity is built, so that Avg can already read the ID while it is being
		// created.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, androidId);
		// Every media source is reported as 1000 ms long with no delay for preparing, so playback
		// never waits on real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AvgHost host = new AvgHost();
		host.controller = Robolectric.buildActivity(Avg.class).create().start().resume().visible();
		host.avg = host.controller.get();
		// Runs the tasks that startup posted before the window gets focus.
		shadowOf(Looper.getMainLooper()).idle();
		host.controller.windowFocusChanged(true);
		// The same size that frame() measures and lays out the decor view at.
		host.screen = Bitmap.createBitmap(768, 432, Bitmap.Config.ARGB_8888);
		host.screenCanvas = new Canvas(host.screen);
		return host;
	}

	/**
	 * 体験版のパックを取得済みにする（ダウンロードを試すのでない時に使う）。
	 * 起動直後の 2 フレームで保存データが読み直されるので、その後に書き換える。
	 */
	public AvgHost trialDownloaded() throws IOException {
		// Only writes the empty pack when there is none yet, so a pack that a test wrote itself is
		// kept.
		if (!new File(storage(), "trial.pack").isFile()) {
			write("trial.pack", pack());
		}
		frame();
		frame();
		avg.globaldata.environment.setDownloadedFiles(1);
		return this;
	}

	/** 1 フレーム進める: 時計を進め、期限の来たメッセージを処理し、画面を描く */
	public void frame() {
		// The clock moves first, so that delayed messages due within these 30 ms can run in this
		// frame.
		ShadowSystemClock.advanceBy(Duration.ofMillis(FrameMillis));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The cap of 1000 tasks stops a handler that keeps re-posting itself at once from looping
		// forever; anything left over runs in the next frame.
		for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		View decor = avg.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(432, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 768, 432);
		// 画面の描画時刻（ビューのアニメーションはこの時刻で進む）
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// Clearing to 0 (transparent) keeps parts left undrawn in this frame from showing the
		// previous frame.
		screen.eraseColor(0);
		decor.draw(screenCanvas);
	}

	public void wait(int millis) {
		// The time is rounded up to whole frames: wait(60) runs 2 frames, wait(61) runs 3, and
		// wait(0) runs none.
		for (int t = 0; t < millis; t += FrameMillis) {
			frame();
		}
	}

	/** 条件が満たされるまでフレームを進める（別スレッドの通信のため実時間も待つ） */
	public boolean until(BooleanSupplier condition, int maxMillis) {
		// The condition is checked before each frame, and there is one last check after
		// maxMillis/30 frames; the 2 ms sleep gives background threads real time to run.
		for (int t = 0; t < maxMillis; t += FrameMillis) {
			if (condition.getAsBoolean()) {
				return true;
			}
			frame();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				// Puts the interrupt flag back and carries on with the loop.
				Thread.currentThread().interrupt();
			}
		}
		return condition.getAsBoolean();
	}

	private void touch(int action, long downTime, float x, float y) {
		// downTime is shared by the down, move and up events of one gesture, while the event time
		// is always the current clock.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		avg.dispatchTouchEvent(event);
		event.recycle();
	}

	/** 画面の x, y を押して、間を置いて離す */
	public void tap(int x, int y) {
		// Holds for 60 ms, which is two frames.
		press(x, y, 60);
	}

	/** 表示中のリスト（ListView / GridView）の position 番目の項目を押す。long なら長押し */
	public void tapItem(int position, boolean longPress) {
		List<AbsListView> lists = views(AbsListView.class);
		// collect visits children in drawing order, so the last list found is the one on top; with
		// no list on screen, get(-1) throws.
		AbsListView list = lists.get(lists.size() - 1);
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			// The frame after setSelection lays the list out again, so that the child for this
			// position exists.
			list.setSelection(position);	// スクロールして見せる
			frame();
		}
		// Children are indexed from the first visible row: with position 5 and first visible 3,
		// this is child 2.
		View item = list.getChildAt(position - list.getFirstVisiblePosition());
		int[] xy = new int[2];
		item.getLocationInWindow(xy);
		press(xy[0] + item.getWidth() / 2, xy[1] + item.getHeight() / 2, longPress ? 700 : 60);
	}

	/** 画面に出ている type のビュー（下に重なっているものから順に） */
	public <T extends View> List<T> views(Class<T> type) {
		List<T> list = new ArrayList<>();
		collect(avg.getWindow().getDecorView(), type, list);
		return list;
	}

	/**
	 * Goes depth first, parent before children. A view that is not shown is skipped together with
	 * everything under it.
	 */
	static <T extends View> void collect(View view, Class<T> type, List<T> list) {
		if (!view.isShown()) {
			return;
		}
		if (type.isInstance(view)) {
			list.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, list);
			}
		}
	}

	/** 最後のフレームで描いた画面の x, y の色 */
	public int pixel(int x, int y) {
		return screen.getPixel(x, y);
	}

	public void longpress(int x, int y) {
		// A hold of 700 ms is 24 frames.
		press(x, y, 700);
	}

	private void press(int x, int y, int millis) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		wait(millis);
		touch(MotionEvent.ACTION_UP, down, x, y);
		// The 120 ms (4 frames) after the release lets the game handle the up event before the
		// test looks.
		wait(120);
	}

	/** x1, y1 から x2, y2 へはじく */
	public void swipe(int x1, int y1, int x2, int y2) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x1, y1);
		// Four moves at quarter steps, with one frame between each so the gesture has time in it;
		// from y 100 to 350 the moves go to 162, 225, 287 and 350 (integer division).
		for (int i = 1; i <= 4; i++) {
			frame();
			touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, down, x2, y2);
		wait(120);
	}

	public void key(int keyCode) {
		long down = SystemClock.uptimeMillis();
		avg.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
		// One frame between the down and up events; the up event keeps the down time.
		frame();
		avg.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
		wait(120);
	}

	/** メニューキーで開くオプションメニューの項目 id を選ぶ。選べなければ偽 */
	public boolean menu(int id) {
		if (menu == null) {	// Android と同じく、メニューは最初に一度だけ作る
			menu = new RoboMenu(avg);
			avg.onCreateOptionsMenu(menu);
		}
		// Called on every use, so visibility and enabled state match the current game state.
		avg.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		// An item that is missing, hidden or disabled is not selected, but the menu is still
		// closed and the time still passes.
		boolean selectable = item != null && item.isVisible() && item.isEnabled();
		if (selectable) {
			avg.onOptionsItemSelected(item);
		}
		avg.onOptionsMenuClosed(menu);
		wait(120);
		return selectable;
	}

	/** いちばん上のダイアログ（表示中のもの） */
	public static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog gives null, so tests can check that no dialog is open.
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	/** いちばん上のダイアログのボタンを押す（AlertDialog.BUTTON_POSITIVE など） */
	public void dialog(int which) {
		// With no dialog showing, dialog() returns null and this throws NullPointerException; the
		// 300 ms afterwards is 10 frames.
		dialog().getButton(which).performClick();
		wait(300);
	}

	/** 画面を PNG に保存する */
	public void shot(File file) throws IOException {
		// getAbsoluteFile lets a bare file name with no folder still get a parent folder to
		// create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
