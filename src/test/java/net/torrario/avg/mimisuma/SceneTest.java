/*
 * Checks rendering by sampling pixels of the drawn screen. The tests cover background and CG
 * placement and stacking, text overlays, name and message layout, and moves that run together and
 * are awaited. They also cover wipes, character-by-character display with escapes, and the
 * expression evaluator, read back through CG coordinates. shows scans a rectangle, while near and
 * White classify a pixel's colour.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {
	/** 画面の x0..x1, y0..y1 に色が test に合う画素があるか */
	static boolean shows(AvgHost host, int x0, int y0, int x1, int y1, IntPredicate test) {
		// Half-open rectangle: x1 and y1 are excluded, so (700, 100, 701, 101) tests one pixel. It
		// returns at the first match, and an empty rectangle gives false.
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (test.test(host.pixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	/** rgb に近い色 */
	static IntPredicate near(int rgb) {
		// Sum of absolute channel differences, alpha ignored, must be under 24; e.g. 0x2040c0
		// against 0x2848b8 differs by 8 + 8 + 8 = 24 and fails.
		return c -> Math.abs(Color.red(c) - Color.red(rgb)) + Math.abs(Color.green(c) - Color.green(rgb))
				+ Math.abs(Color.blue(c) - Color.blue(rgb)) < 24;
	}

	/**
	 * All three channels above 200, whatever the alpha.
	 */
	static final IntPredicate White = c -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200;

	@Test
	public void aNewGameShowsTheSceneMovesItAndSpeaksCharacterByCharacter() throws Exception {
		// 868 wide, so after the move to x = -100 its right edge is at 768, the screen's right
		// edge used below.
		AvgHost.writeImage("bg/bg01.jpg", 868, 432, 0xff2040c0);
		AvgHost.writeImage("cg/ch01.png", 100, 200, 0xffff0000);
		AvgHost.writeImage("cg/ch02.png", 100, 200, 0xff00ff00);
		AvgHost host = ScriptTest.run("#bg bg01 -20 0\n#cg 0 ch01 300 40\n#cg 1 ch02 340 40\n#cgpriority 10\n"
				+ "#text 見出し 24 16 40 0xffffff00\n#mtext メモ書き\n#wipe fade\n"
				+ "【ミナ】\n一つ目。\n*\n"
				+ "#move bg -100 0 600\n#move cg 0 320 40 300\n#move cg 0 wait\n#move bg wait\n#wipe boxin\n"
				+ "二つ目の言葉は少し長い。\n*\n#set f1 1\n");
		assertEquals(TStatus.PMessageWait, host.avg.getPhase());
		assertTrue(shows(host, 700, 100, 701, 101, near(0x2040c0)));	// 背景
		assertTrue(shows(host, 300, 100, 301, 101, near(0x00ff00)));	// 重なりは 1 番が上
		assertTrue(shows(host, 260, 100, 261, 101, near(0xff0000)));
		assertTrue(shows(host, 16, 16, 90, 42, c -> Color.red(c) > 200 && Color.blue(c) < 100));	// 黄色の text
		assertTrue(shows(host, 410, 332, 480, 352, c -> Color.red(c) > 60 && Color.red(c) == Color.blue(c)));	// mtext
		assertTrue(shows(host, 44, 296, 100, 310, White));	// 名前は下まで欠けない
		assertTrue(shows(host, 48, 328, 144, 356, White));	// 本文は名前の行の下

		host.tap(600, 200);
		// The CG move ends first while the background move (layer 0) still runs. "#move cg 0 wait"
		// holds only until the CG ends.
		assertTrue(host.until(() -> !host.avg.tcanvas.isMove(1), 600));
		assertTrue(host.avg.tcanvas.isMove(0));
		assertEquals("【ミナ】\n一つ目。", host.avg.localdata.script.getMessage());
		// The wipe starts only after "#move bg wait", which isMove(0) being false confirms.
		assertTrue(host.until(() -> host.avg.tcanvas.isWipe(), 600));
		assertFalse(host.avg.tcanvas.isMove(0));
		assertTrue(host.until(() -> host.avg.getPhase() == TStatus.PMessageTick, 1000));
		// 90 ms into ticking, the first character cell (48 to 72) is drawn.
		host.wait(90);
		assertTrue(shows(host, 48, 328, 72, 356, White));
		// Cells are 24 px from x = 48, so the 12th starts at 48 + 11 * 24 = 312.
		assertFalse(shows(host, 312, 328, 336, 356, White));	// 12 文字目はまだ
		// A tap while ticking shows the whole message at once.
		host.tap(600, 200);
		assertEquals(TStatus.PMessageWait, host.avg.getPhase());
		assertTrue(shows(host, 312, 328, 336, 356, White));
		assertEquals(-100, host.avg.localdata.image[0].getX());
		assertEquals(320, host.avg.localdata.image[1].getX());
		// f1 stays 0 until the second message is dismissed.
		assertEquals(0, host.avg.localdata.flags.getLocalFlag(1));
		host.tap(600, 200);
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(1));
	}

	@Test
	public void theVerticalShutterWipeEndsOnTheWholeScene() throws Exception {
		AvgHost.writeImage("bg/bg01.jpg", 768, 432, 0xff2040c0);
		AvgHost host = ScriptTest.run("#bg bg01\n#wipe vshutter\n一つ目。\n*\n");
		assertTrue(shows(host, 0, 100, 1, 101, near(0x2040c0)));	// 左端と右端の帯も開く
		assertTrue(shows(host, 767, 100, 768, 101, near(0x2040c0)));
	}

	@Test
	public void messageEscapesColourBreakLinesWaitAndDrawAHeart() throws Exception {
		// \c switches to red, \n breaks the line, \h draws a heart in the current colour, and \w20
		// pauses.
		AvgHost host = ScriptTest.run("#bgc black\n#wipe fade\n白\\c0xffff0000赤\\n\\h\n*\nあ\\w20い\n*\n");
		assertTrue(shows(host, 48, 328, 72, 356, White));
		assertTrue(shows(host, 72, 328, 96, 356, near(0xff0000)));
		// Only 白 (48 to 72) and 赤 (72 to 96) are on the first line, so nothing red may appear from
		// 96 on.
		assertFalse(shows(host, 96, 328, 400, 356, c -> Color.red(c) > 100));	// エスケープは字にならない
		assertTrue(shows(host, 48, 356, 72, 384, near(0xff0000)));	// 改行の後のハートも赤
		host.tap(300, 200);
		host.wait(210);	// い の後に 20 フレーム待つ
		assertEquals(TStatus.PMessageTick, host.avg.getPhase());
		// Still ticking at 210 ms; the until proves the pause ends and the message completes.
		assertTrue(host.until(() -> host.avg.getPhase() == TStatus.PMessageWait, 600));
	}

	@Test
	public void expressionsKeepPrioritiesBracketsAndUnaryOperators() throws Exception {
		AvgHost.writeImage("cg/a.png", 10, 10, 0xffffffff);
		AvgHost host = ScriptTest.run("#set f1 6\n#set f2 2\n"
				+ "#cg 0 a 10-f1-f2 f1/f2*3\n"
				+ "#cg 1 a 1+f1%4*2 2*(3+f2)-(5-1)*2\n"
				+ "#cg 2 a ((f1+4)*(f2+1)) (f2==3)\n"
				+ "#cg 3 a -f2*-3 !!f1\n"
				+ "#cg 4 a ~f1+!f2 f1>5&&f2<2||f2==2\n"
				+ "#cg 5 a f1&3|8 f1>=6+f2\n");
		// Expected x,y per CG, traced: 10-6-2 = 2 and 6/2*3 = 9 (left to right). 1+6%4*2 = 5 and
		// 2*(3+2)-(5-1)*2 = 2. (10*3) = 30 and (2==3) = 0. -2*-3 = 6 and !!6 = 1. ~6+!2 = -7 and
		// (6>5&&2<2)||2==2 = 1. 6&3|8 = 10 and 6>=6+2 = 0.
		int[] values = { 2, 9, 5, 2, 30, 0, 6, 1, -7, 1, 10, 0 };
		for (int i = 0; i < 6; i++) {
			// image[i + 1] because image[0] is the background.
			LocalData.Image cg = host.avg.localdata.image[i + 1];
			assertEquals("cg " + i, values[i * 2] + "," + values[i * 2 + 1], cg.getX() + "," + cg.getY());
		}
	}
}
