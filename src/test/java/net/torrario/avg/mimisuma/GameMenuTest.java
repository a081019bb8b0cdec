/*
 * Tests the options menu and the back key: going back to the title from normal play and from a
 * memory scene, the version dialog, deleting scenario data or save data and then being forced to
 * quit, a debug menu that appears only when a "testfile" is in storage, and back closing an open
 * panel before it asks to quit. The numbers passed to host.menu are the activity's menu item ids,
 * and the comments by each call name the entry.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest {
	@Test
	public void returnsToTheTitleOrFromASceneToTheMemoryList() throws Exception {
		// Written before the run, so that the memory scene's script is already in the script
		// folder.
		AvgHost.write("script/mem01.src", "朝。\n*\n#endmemory\n");
		AvgHost host = ScriptTest.run("#setmemory 0\n一つ目。\n*\n");
		host.menu(3);
		assertEquals("タイトルに戻りますか", shadowOf(AvgHost.dialog()).getMessage().toString());
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		host.wait(1000);
		assertEquals(TStatus.PTitleTick, host.avg.getPhase());
		assertEquals("", host.avg.localdata.script.getMessage());

		host.tap(600, 226);	// 回想モード
		host.wait(600);
		// The first row of the memory list opens the scene from mem01.src.
		host.tapItem(0, false);
		host.wait(1000);
		assertEquals("朝。", host.avg.localdata.script.getMessage());
		host.menu(3);
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		host.wait(1000);
		// Leaving the scene turns memory mode off, but the memory list is still on screen.
		assertFalse(host.avg.isMemorymodeFlag());
		assertEquals("", host.avg.localdata.script.getMessage());
		host.tapItem(0, false);	// 回想一覧が出ている
		host.wait(1000);
		assertEquals("朝。", host.avg.localdata.script.getMessage());
	}

	@Test
	public void versionDialogAndDataDeletionAfterConfirming() throws Exception {
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.wait(1000);
		host.menu(7);	// バージョン情報
		assertEquals("みみすま Ver. 1.0", shadowOf(AvgHost.dialog()).getTitle().toString());
		host.dialog(AlertDialog.BUTTON_POSITIVE);

		host.menu(5);	// データ削除 → シナリオデータ → 実行
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		// The first dialog picks the kind of data and the second asks for confirmation before
		// deleting.
		assertTrue(shadowOf(AvgHost.dialog()).getMessage().toString().startsWith("シナリオデータを削除します"));
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		// Only the pack is gone; the global save file is still there.
		assertFalse(new File(AvgHost.storage(), "trial.pack").exists());
		assertTrue(new File(AvgHost.storage(), "save/global.save").isFile());
		host.dialog(AlertDialog.BUTTON_POSITIVE);	// 終了
		assertTrue(host.avg.isFinishing());
		// Only paused and stopped, so the second host starts on the same storage folder.
		host.controller.pause().stop();

		// Scenario data was deleted, so trialDownloaded() writes an empty trial.pack again.
		AvgHost again = AvgHost.start("0123456789abcdef").trialDownloaded();
		again.wait(1000);
		again.menu(5);	// セーブデータ → 実行
		// In the data-kind dialog, the neutral button picks save data.
		again.dialog(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("全てのセーブデータを削除します\nよろしいですか？", shadowOf(AvgHost.dialog()).getMessage().toString());
		again.dialog(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(AvgHost.storage(), "save").exists());
		// Deleting save data removes the whole save folder but leaves the pack.
		assertTrue(new File(AvgHost.storage(), "trial.pack").isFile());
		again.dialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.avg.isFinishing());
		again.controller.pause();	// 終了時もグローバルデータを書き戻さない
		assertFalse(new File(AvgHost.storage(), "save").exists());
	}

	@Test
	public void withTestfileTheDebugMenuSetsAGlobalFlag() throws Exception {
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.wait(1000);
		// menu() returns false because the item is missing, hidden or disabled.
		assertFalse(host.menu(8));	// testfile が無ければ出ない
		host.controller.pause().stop().destroy();

		// An empty file is enough for the debug entry to appear.
		AvgHost.write("testfile", "");
		host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.wait(1000);
		assertTrue(host.menu(8));
		host.tapItem(0, false);	// global flag
		host.wait(300);
		host.tapItem(5, false);	// g05
		host.wait(300);
		View dialog = AvgHost.dialog().getWindow().getDecorView();
		// Pressing the views tagged 4 and then 2 enters 42, the value the assert expects.
		dialog.findViewWithTag(4).performClick();
		dialog.findViewWithTag(2).performClick();
		host.dialog(AlertDialog.BUTTON_POSITIVE);	// 決定
		assertEquals(42, host.avg.globaldata.flags.getGlobalFlag(5));

		host.key(KeyEvent.KEYCODE_BACK);	// 一覧へ、もう一度で閉じる
		host.key(KeyEvent.KEYCODE_BACK);
		// tDebug.getVisibility() returns a boolean here.
		assertFalse(host.avg.tDebug.getVisibility());
	}

	@Test
	public void closesAnOpenScreenFirstElseAsksToEndTheGame() throws Exception {
		AvgHost host = ScriptTest.run("一つ目。\n*\n");
		// A downward swipe from y 100 to 350 opens the backlog.
		host.swipe(384, 100, 384, 350);	// バックログ
		host.wait(600);
		assertTrue(host.avg.tlog.getVisible());
		host.key(KeyEvent.KEYCODE_BACK);
		host.wait(600);
		assertFalse(host.avg.tlog.getVisible());

		host.menu(2);
		host.wait(600);
		assertTrue(host.avg.tconfig.getVisible());
		host.key(KeyEvent.KEYCODE_BACK);
		host.wait(600);
		assertFalse(host.avg.tconfig.getVisible());

		host.menu(0);
		host.wait(600);
		assertTrue(host.avg.tSaveLoad.getVisible());
		host.key(KeyEvent.KEYCODE_BACK);
		host.wait(600);
		assertFalse(host.avg.tSaveLoad.getVisible());
		// Closing the three panels with back did not bring up a quit dialog.
		assertNull(AvgHost.dialog());

		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals("ゲームを終了しますか", shadowOf(AvgHost.dialog()).getMessage().toString());
		// Saying no to the quit dialog leaves the activity running; only the positive button
		// finishes it.
		host.dialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(host.avg.isFinishing());
		host.key(KeyEvent.KEYCODE_BACK);
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.avg.isFinishing());
	}
}
