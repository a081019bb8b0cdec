package net.torrario.avg.mimisuma;

import android.app.AlertDialog;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * 起動プログラム: ゲームサーバーのスタンドインを立て、Avg を起動し、入力ファイルの操作を順に渡す。
 *   mvn -q test -Dtest=Play -Dplay.input=FILE [-Dplay.data=FOLDER] [-Dplay.id=ANDROID_ID]
 * 入力: wait MS / tap X Y / swipe X1 Y1 X2 Y2 / longpress X Y / key back / menu N /
 *       dialog positive|negative|neutral / shot FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		List<String> lines = Files.readAllLines(new File(System.getProperty("play.input")).toPath());
		String data = System.getProperty("play.data");
		Process server = data == null ? null : StandIn.startServer(new File(data));
		int printed = 0;
		try {
			AvgHost host = AvgHost.start(System.getProperty("play.id", "0123456789abcdef"));
			for (String line : lines) {
				String[] w = line.trim().split("\\s+");
				switch (w[0]) {
				case "wait": host.wait(Integer.parseInt(w[1])); break;
				case "tap": host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
				case "longpress": host.longpress(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
				case "swipe": host.swipe(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
						Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
				case "key": host.key(KeyEvent.KEYCODE_BACK); break;
				case "menu": host.menu(Integer.parseInt(w[1])); break;
				case "dialog": host.dialog(w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
						: w[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL); break;
				case "shot": host.shot(new File(w[1])); break;
				default: break;
				}
				List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Avg");
				for (; printed < logs.size(); printed++) {
					System.out.println("Avg: " + logs.get(printed).msg);
				}
				System.out.println("> " + line + "   (phase " + host.avg.getPhase() + ")");
			}
		} finally {
			if (server != null) {
				StandIn.stop(server);
			}
		}
	}
}
