/*
 * Drives screens outside the script. The config rows are tapped to change settings and then reset
 * to defaults. The staff roll ignores taps until it has scrolled, ends on a later tap, and is
 * skipped by a long press. The Site button and #storedialog open the store or buy address through
 * ACTION_VIEW intents.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	@Test
	public void configRowsChangeTheirSettingsAndResetGivesBackTheDefaults() throws Exception {
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.wait(1000);
		host.tap(600, 270);	// 設定
		host.wait(600);
		// 行: 0 見出し, 1 メッセージ速度, 2 オート速度, 3 スキップ, 4 見出し, 5 画面効果, 6 振動,
		// 7 見出し, 8-10 音量, 11 ボイス, 12 見出し, 13 初期設定に戻す
		for (int row : new int[] { 0, 1, 2, 2, 3, 4, 5, 6, 7, 11, 12 }) {
			host.tapItem(row, false);
			host.wait(300);
		}
		GlobalData.Environment env = host.avg.globaldata.environment;
		// Message speed goes from its default 1 to 2 after one tap. Auto speed, tapped twice from
		// 1, ends at 0; each on/off row flips once.
		assertEquals(2, env.getMessageSpeed());
		assertEquals(0, env.getAutoSpeed());
		assertTrue(env.getSkipMode());
		assertFalse(env.getEffectMode());
		assertTrue(env.getVibrationMode());
		assertFalse(env.getVoiceMode());

		// Row 13 asks before resetting; the values below are the defaults it restores, voice mode
		// not checked.
		host.tapItem(13, false);
		host.wait(300);
		assertEquals("設定を初期状態に戻しますか", shadowOf(AvgHost.dialog()).getMessage().toString());
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, env.getMessageSpeed());
		assertEquals(1, env.getAutoSpeed());
		assertFalse(env.getSkipMode());
		assertTrue(env.getEffectMode());
		assertFalse(env.getVibrationMode());
	}

	@Test
	public void rollsStaffTxtThenATapEndsItAndALongPressSkipsIt() throws Exception {
		AvgHost.write("staff.txt", "スタッフ\n\n企画 山田\n");
		// The first #staff is waited out then ended by a tap; the second is skipped by a long
		// press.
		AvgHost host = ScriptTest.run("#staff\n#set f1 1\n#staff\n#set f2 1\n");
		assertEquals(TStatus.PStaffRollTick, host.avg.getPhase());
		host.tap(300, 200);	// 流れ終わる前のタップは効かない
		host.wait(4000);	// (3 行 * 30 + 198) / 2 フレーム ≒ 4.3 秒
		// The tap during scrolling was ignored, so the script has not reached "#set f1 1".
		assertEquals(0, host.avg.localdata.flags.getLocalFlag(1));
		host.tap(300, 200);
		host.wait(300);
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(1));
		// The second staff roll is now running.
		assertEquals(TStatus.PStaffRollTick, host.avg.getPhase());

		host.longpress(300, 200);	// 長押しで飛ばす
		host.wait(300);
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(2));
	}

	@Test
	public void siteButtonAndStoredialogOpenTheStoreOrBuyAddress() throws Exception {
		// The start script opens the store dialog first, then sets f1 once it is closed.
		AvgHost.write("script/start.src", "#storedialog\n#set f1 1\n一つ目。\n*\n");
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.wait(1000);
		host.tap(600, 314);	// Site
		assertEquals("製品版のご案内", shadowOf(AvgHost.dialog()).getTitle().toString());
		host.dialog(AlertDialog.BUTTON_POSITIVE);	// ストアを開く
		// The positive button opens getStoreURL.
		Intent store = shadowOf(host.avg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(host.avg.getStoreURL(), store.getDataString());

		host.tap(600, 50);	// Start: 台本の storedialog
		host.wait(1500);
		// In the script's dialog the neutral button buys, opening getBuyURL.
		host.dialog(AlertDialog.BUTTON_NEUTRAL);	// 購入する
		Intent buy = shadowOf(host.avg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(host.avg.getBuyURL(), buy.getDataString());
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(1));
	}
}
