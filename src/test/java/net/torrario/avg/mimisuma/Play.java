/*
 * Runs the app under Robolectric from a text file of commands, to try scenarios by hand. It can
 * start the game server on play.data and copy play.storage into the app's storage, then starts
 * AvgHost and performs one command per line. After each line it prints the new Avg log entries,
 * the activities started, and the dialogs that newly appeared, then echoes the line with the
 * current phase. printed and shown carry over from line to line so each log entry and dialog is
 * printed once. The server is stopped in finally even when a line throws.
 */
package net.torrario.avg.mimisuma;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * 起動プログラム: ゲームサーバーのスタンドインを立て、Avg を起動し、入力ファイルの操作を順に渡す。
 *   mvn -q test -Dtest=Play -Dplay.input=FILE [-Dplay.data=FOLDER] [-Dplay.storage=FOLDER] [-Dplay.id=ANDROID_ID]
 * 入力: wait MS / tap X Y / swipe X1 Y1 X2 Y2 / longpress X Y / key back / menu N /
 *       dialog positive|negative|neutral / shot FILE
 * 各行の後に、アプリのログ、開いたページ（page: 動作 アドレス）、新しく出たダイアログ（dialog: 題 本文 [ボタン]）を表示する。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		// play.input is required; without it System.getProperty returns null and new File(null)
		// throws NullPointerException.
		List<String> lines = Files.readAllLines(new File(System.getProperty("play.input")).toPath());
		String data = System.getProperty("play.data");
		// Without play.data no server runs, so the app's network requests get no answer.
		Process server = data == null ? null : StandIn.startServer(new File(data));
		// Index of the next Avg log entry to print.
		int printed = 0;
		// Dialogs already printed, compared by identity.
		List<Dialog> shown = new ArrayList<>();
		try {
			String storage = System.getProperty("play.storage");
			if (storage != null) {	// 端末で利用者が保存フォルダに置くファイル
				Path from = new File(storage).toPath();
				try (Stream<Path> files = Files.walk(from)) {
					// Casting the method reference to Iterable turns the stream into a for loop,
					// so IOException from copying propagates without being wrapped in a lambda.
					for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						// Keeps the folder layout: play.storage/se/a.snd lands at se/a.snd under
						// the app's storage.
						Path to = AvgHost.storage().toPath().resolve(from.relativize(file).toString());
						Files.createDirectories(to.getParent());
						Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			// The default ID matches the one the tests use.
			AvgHost host = AvgHost.start(System.getProperty("play.id", "0123456789abcdef"));
			for (String line : lines) {
				// Splits on runs of whitespace; a blank line gives a single empty word and falls
				// to default. A command missing its numbers throws ArrayIndexOutOfBoundsException.
				String[] w = line.trim().split("\\s+");
				switch (w[0]) {
				case "wait":	// 端末と同じく実時間も進める（サーバーの答えが待つ間に届くように）
					long start = System.currentTimeMillis();
					// With frame length F, "wait 100" runs one frame for each t = 0, F, 2F, ...
					// below 100. Each sleep aims at start + t + F in wall time, so a slow frame
					// shortens the next sleep instead of adding up. Math.max keeps the sleep
					// non-negative when running behind.
					for (int t = 0; t < Integer.parseInt(w[1]); t += AvgHost.FrameMillis) {
						host.frame();
						Thread.sleep(Math.max(0, start + t + AvgHost.FrameMillis - System.currentTimeMillis()));
					}
					break;
				case "tap": host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
				case "longpress": host.longpress(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
				case "swipe": host.swipe(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
						Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
				// The word after key is not read; every key line sends BACK.
				case "key": host.key(KeyEvent.KEYCODE_BACK); break;
				case "menu": host.menu(Integer.parseInt(w[1])); break;
				// Anything other than positive or negative, including a misspelling, presses the
				// neutral button.
				case "dialog": host.dialog(w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
						: w[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL); break;
				case "shot": host.shot(new File(w[1])); break;
				default: break;
				}
				List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Avg");
				// ShadowLog keeps every entry, so printed skips those already shown.
				for (; printed < logs.size(); printed++) {
					System.out.println("Avg: " + logs.get(printed).msg);
				}
				// getNextStartedActivity removes each intent it returns, so every started activity
				// is printed once.
				for (Intent intent; (intent = shadowOf(host.avg).getNextStartedActivity()) != null; ) {
					System.out.println("page: " + intent.getAction() + " " + intent.getDataString());
				}
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					// The shown-dialog list keeps dismissed dialogs, so only dialogs still showing
					// and not yet printed are reported.
					if (dialog.isShowing() && !shown.contains(dialog)) {
						shown.add(dialog);
						System.out.println("dialog: " + describe(dialog));
					}
				}
				System.out.println("> " + line + "   (phase " + host.avg.getPhase() + ")");
			}
		} finally {
			if (server != null) {
				StandIn.stop(server);
			}
		}
	}

	/** ダイアログの題、本文、ボタン（positive, neutral, negative の順） */
	private static String describe(Dialog dialog) {
		// Gathers every TextView under the dialog's decor view. Buttons are left out here and
		// listed separately.
		StringBuilder text = new StringBuilder();
		List<TextView> views = new ArrayList<>();
		AvgHost.collect(dialog.getWindow().getDecorView(), TextView.class, views);
		for (TextView view : views) {
			if (!(view instanceof Button) && view.length() > 0) {
				// Line breaks with the spaces around them become one space; e.g. "題\n  本文" becomes
				// "題 本文".
				text.append(view.getText().toString().replaceAll("\\s*\n\\s*", " ")).append(' ');
			}
		}
		List<String> buttons = new ArrayList<>();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			// A non-AlertDialog gives empty brackets; isShown drops buttons that exist but are
			// hidden.
			Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
			if (button != null && button.isShown()) {
				buttons.add(button.getText().toString());
			}
		}
		// e.g. "題 本文 [はい|いいえ]".
		return text + "[" + String.join("|", buttons) + "]";
	}
}
