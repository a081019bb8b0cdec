/*
 * Tests the message window controls and the touch gesture states. The script loops once over its
 * first two lines, so they are marked read before the skip swipe. The test then checks that skip
 * stops at the first unread line, that a swipe hides the window until a tap, that the backlog
 * lists the lines shown, and that auto mode moves on by itself until a tap stops it. The second
 * test drives TKey with single events, and checks each status, the fling direction and the point,
 * and how they move the script on.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageModeTest {
	@Test
	public void skipStopsAtUnreadTextAutoGoesOnWindowHidesAndBacklogShows() throws Exception {
		// The #if with f1 sends the script back to top once, so 一 and 二 are read twice before 三
		// comes.
		AvgHost host = ScriptTest.run("#kidoku 0\n#label top\n一。\n*\n二。\n*\n#if f1==0\n#set f1 1\n#goto top\n#endif\n"
				+ "三。\n*\n四。\n*\n五。\n*\n六。\n* 第一話の終わり\n");
		host.tap(300, 200);
		host.tap(300, 200);	// 一 と 二 を読んで頭に戻る
		assertEquals("一。", host.avg.localdata.script.getMessage());
		// A swipe to the right starts skip, which runs through the lines already read.
		host.swipe(200, 200, 600, 200);	// スキップ（既読のみ）
		host.wait(300);
		assertEquals("三。", host.avg.localdata.script.getMessage());
		// Skip turns itself off when it reaches 三, which is not yet read.
		assertFalse(host.avg.getSkipFlag());

		host.swipe(300, 300, 300, 100);	// ウィンドウを消す
		assertFalse(host.avg.tMessage.meswin.getVisible());
		host.tap(300, 200);
		assertTrue(host.avg.tMessage.meswin.getVisible());
		assertEquals("三。", host.avg.localdata.script.getMessage());

		host.swipe(300, 100, 300, 300);	// バックログ
		host.wait(600);
		// The backlog lists every line shown, repeats included, oldest first.
		assertEquals(Arrays.asList("一。", "二。", "一。", "二。", "三。"), texts(host));
		host.key(KeyEvent.KEYCODE_BACK);
		host.wait(600);
		assertFalse(host.avg.tlog.getVisible());

		host.swipe(600, 200, 200, 200);	// オート
		assertTrue(host.until(() -> "五。".equals(host.avg.localdata.script.getMessage()), 3000));
		host.tap(300, 200);	// オートを止めるだけで送らない
		host.wait(2000);
		assertFalse(host.avg.getAutoFlag());
		assertEquals("五。", host.avg.localdata.script.getMessage());
	}

	/** 表示中の TextView の文字 */
	private static List<String> texts(AvgHost host) {
		List<String> list = new ArrayList<>();
		for (TextView view : host.views(TextView.class)) {
			if (view.length() > 0) {
				list.add(view.getText().toString());
			}
		}
		return list;
	}

	/**
	 * Unlike tap or swipe, this lets the test send down, move and up events one at a time and
	 * check the status between them.
	 */
	private static void touch(AvgHost host, int action, long down, int x, int y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		host.avg.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void touchesGiveTheirGestureStatuses() throws Exception {
		// #wait 60000 keeps the script waiting, so only the gestures that end a wait move it on.
		AvgHost host = ScriptTest.run("#menu off\n#wait 60000\n#set f1 1\n一。\n*\n#set f1 2\n");
		TKey key = host.avg.tKey;
		host.swipe(600, 200, 200, 200);	// はじくだけではウェイトは終わらない
		assertEquals(TKey.S_Fling, key.getStatus());
		// A leftward fling reports DPAD_LEFT and a downward one DPAD_DOWN.
		assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, key.getKeyCode());
		host.swipe(300, 100, 300, 300);
		assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, key.getKeyCode());
		assertEquals(0, host.avg.localdata.flags.getLocalFlag(1));

		long down = SystemClock.uptimeMillis();
		touch(host, MotionEvent.ACTION_DOWN, down, 300, 200);
		// One frame lets the down event register as S_Down.
		host.frame();
		assertEquals(TKey.S_Down, key.getStatus());
		touch(host, MotionEvent.ACTION_MOVE, down, 360, 200);
		assertEquals(TKey.S_Move, key.getStatus());
		assertEquals(360, key.getCurrentPoint().x);
		touch(host, MotionEvent.ACTION_UP, down, 360, 200);

		host.tap(300, 200);
		assertEquals(TKey.S_SingleTap, key.getStatus());
		// A single tap ends the wait, so the script reaches #set f1 1.
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(1));

		down = SystemClock.uptimeMillis();
		touch(host, MotionEvent.ACTION_DOWN, down, 300, 200);
		host.wait(600);
		assertEquals(TKey.S_LongPress, key.getStatus());	// 押している間はスキップ
		// Holding for 600 ms gives a long press, and skip runs on to #set f1 2.
		assertEquals(2, host.avg.localdata.flags.getLocalFlag(1));
		touch(host, MotionEvent.ACTION_UP, down, 300, 200);
		assertEquals(TKey.S_LongTap, key.getStatus());
		// Releasing after a long press gives S_LongTap and ends skip.
		assertFalse(host.avg.isSkip());
	}
}
