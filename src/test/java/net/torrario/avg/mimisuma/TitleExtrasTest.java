/*
 * Drives the title screen's BGM, recollection and CG extras through AvgHost's simulated taps,
 * keys, swipes and menu choices, then checks the playing track, script state, dialogs and drawn
 * pixels. Each test writes the files it needs before the host starts, then taps fixed title-screen
 * coordinates whose meaning is noted beside them, with waits that let the host advance before the
 * next check. shows scans the TextViews that host.views returns, so a test can tell whether a list
 * or label is on screen by its exact text.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleExtrasTest {
	@Test
	public void bgmModePlaysATrackAndClosingGivesBackTheTitleBgm() throws Exception {
		AvgHost.write("bgm/bgm01.snd", "x");
		AvgHost.write("bgm/bgm02.snd", "x");
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.wait(1000);
		host.tap(600, 182);	// BGM モード
		host.wait(600);
		// Index 1 picks the second entry, so bgm02 plays in place of bgm01, the track that closing
		// the list brings back.
		host.tapItem(1, false);
		host.wait(300);
		assertEquals("bgm/bgm02.snd", host.avg.tmediaplayer.getFilenamePlayingBGM());

		host.tap(384, 408);	// 閉じる
		host.wait(600);
		assertEquals("bgm/bgm01.snd", host.avg.tmediaplayer.getFilenamePlayingBGM());

		host.tap(600, 182);
		host.wait(600);
		assertTrue(shows(host, "日常"));
		// The Back key closes the list just as the 閉じる tap did, and the phase returns to
		// PTitleTick.
		host.key(KeyEvent.KEYCODE_BACK);
		host.wait(600);
		assertFalse(shows(host, "日常"));
		assertEquals(TStatus.PTitleTick, host.avg.getPhase());
	}

	@Test
	public void memoryModeStartsAnOpenSceneAndComesBack() throws Exception {
		// Two scenes: the first starts at the top, the second at label night, and each ends with
		// #endmemory.
		AvgHost.write("script/mem01.src", "朝。\n*\n#endmemory\n#label night\n夜。\n*\n#endmemory\n");
		// #setmemory 1 opens only the scene at index 1, so item 0 is the closed one.
		AvgHost host = ScriptTest.run("#setmemory 1\n#title\n");
		host.tap(600, 226);	// 回想モード
		host.wait(600);
		host.tapItem(0, false);	// 閉じた場面
		host.wait(600);
		assertTrue(shows(host, "夜の約束"));
		// Tapping the closed item leaves the list up and sets no memory script.
		assertNull(host.avg.memoryScriptFile);

		host.tapItem(1, false);
		host.wait(1000);
		// Item 1 starts at label night, so the first message is 夜。.
		assertEquals("夜。", host.avg.localdata.script.getMessage());
		host.menu(3);
		assertEquals("回想メニューに戻りますか", shadowOf(AvgHost.dialog()).getMessage().toString());
		// Answering the confirmation with the negative button keeps the scene running until the
		// tap below reaches #endmemory.
		host.dialog(AlertDialog.BUTTON_NEGATIVE);

		host.tap(300, 200);	// endmemory で回想一覧へ
		host.wait(1000);
		assertTrue(shows(host, "夜の約束"));
		// Once #endmemory returns to the list, the memory mode flag is cleared.
		assertFalse(host.avg.isMemorymodeFlag());
	}

	@Test
	public void cgModeCountsAndOpensUnlockedCgs() throws Exception {
		// Solid red and solid blue images, so the centre pixel (384, 216) shows which CG is
		// displayed.
		AvgHost.writeImage("bg/ev01a.jpg", 768, 432, 0xffff0000);
		AvgHost.writeImage("bg/ev01b.jpg", 768, 432, 0xff0000ff);
		// Showing both images with #bg unlocks them, so the counter reads 2/3.
		AvgHost host = ScriptTest.run("#bg ev01a\n#bg ev01b\n#title\n");
		host.tap(600, 138);	// CG モード
		host.wait(600);
		assertTrue(shows(host, "2/3"));

		host.tapItem(0, false);
		host.wait(600);
		// A threshold of 240 rather than exactly 255 allows for small changes from JPEG encoding.
		assertTrue(Color.red(host.pixel(384, 216)) > 240);
		// A right-to-left swipe moves from ev01a to the next CG, ev01b.
		host.swipe(600, 200, 100, 200);
		host.wait(600);
		assertTrue(Color.blue(host.pixel(384, 216)) > 240);
	}

	/** text の TextView が画面に出ているか */
	private static boolean shows(AvgHost host, String text) {
		// Only an exact match of the whole text counts; a view whose text merely contains it does
		// not.
		for (TextView view : host.views(TextView.class)) {
			if (text.equals(view.getText().toString())) {
				return true;
			}
		}
		return false;
	}
}
