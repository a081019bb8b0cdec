/*
 * Draws place images whose left half is the normal green frame and whose right half is the red
 * pressed frame, plus a blue 1024x768 background. It then runs map scripts and checks, by pixel
 * colour and by local flags, which places are drawn and respond to taps, where the window scroll
 * moves them, and that going back to the title removes an XML map.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	/**
	 * Opaque ARGB colours: green for a normal place, red for a pressed one, blue for the
	 * background.
	 */
	static final int Normal = 0xff00ff00, Touched = 0xffff0000, BG = 0xff0000ff;

	/** 場所の画像（左半分が通常、右半分が押下）を cg/NAME.png に書く。背景も書く */
	static void writeImages(String... names) throws Exception {
		// 120x40 in all, so each of the two frames is 60x40; the red rectangle covers x 60–120.
		Bitmap b = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Normal);
		Paint paint = new Paint();
		paint.setColor(Touched);
		new Canvas(b).drawRect(60, 0, 120, 40, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Every name gets the same PNG bytes.
		for (String name : names) AvgHost.write("cg/" + name + ".png", out.toByteArray());
		AvgHost.writeImage("bg/map01.jpg", 1024, 768, BG);
	}

	@Test
	public void generalMapChoosesPlacesAndScrolls() throws Exception {
		writeImages("p1", "p2");
		AvgHost host = ScriptTest.run(
				"#map clean\n#map bg map01\n"
				+ "#map set 4 p1 500 300 1 done\n"
				+ "#map set 1 p2 100 100 1\n"
				+ "#map set 2 p1 100 250 1\n#map disabled 2\n"
				+ "#map set 3 p1 400 50 f3==1\n"
				+ "#map start\n"
				+ "#set f1 f0\n"
				+ "#map window 300 200 600\n#map start\n"
				+ "#set f2 9\n#label done\n#set f4 f0\n");
		assertEquals(33, host.avg.getPhase());
		assertFalse(host.menu(0));	// 地図の間はセーブできない
		assertEquals(Normal, host.pixel(110, 110));
		// The low byte is the blue channel; the > 200 test allows for JPEG blending of the
		// background.
		assertTrue((host.pixel(420, 60) & 0xff) > 200);	// 条件が偽の場所はなく背景（青）
		host.tap(110, 260);	// 無効の場所
		host.tap(420, 60);	// 置かれていない場所
		// The phase is unchanged after the taps on the disabled place and the place whose
		// condition is false, so neither tap ended the map.
		assertEquals(33, host.avg.getPhase());
		// 押している間は押下の絵
		long down = SystemClock.uptimeMillis();
		// A down event with no up, so the pressed frame can be read after 60 ms.
		host.avg.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 110, 110, 0));
		host.wait(60);
		assertEquals(Touched, host.pixel(110, 110));
		host.avg.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 110, 110, 0));
		host.wait(120);
		// ラベルなし: 次の行へ進み、再びマップ（スクロール後、場所 4 は 200, 100 に）
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(1));
		host.wait(600);
		// After #map window 300 200 600, place 4 moves from 500,300 to 200,100, so 210,110 lies
		// 10,10 into its green left half.
		assertEquals(Normal, host.pixel(210, 110));
		host.tap(210, 110);
		assertEquals(0, host.avg.localdata.flags.getLocalFlag(2));
		// Place 4 jumps to done, skipping #set f2 9, so f2 stays 0 and f4 takes the id 4.
		assertEquals(4, host.avg.localdata.flags.getLocalFlag(4));
	}

	@Test
	public void map0ShowsXmlMapAndTitleHidesIt() throws Exception {
		writeImages("p1", "p2", "p3");
		AvgHost host = ScriptTest.run("#map0\n#set f1 1\n#label park\n#set f2 f0\n#map1\n");
		assertEquals(31, host.avg.getPhase());
		host.tap(410, 260);	// xml_map.xml の最初のマップの場所 1（park へ）
		// Jumping to park skipped #set f1 1, so f1 stays 0.
		assertEquals(0, host.avg.localdata.flags.getLocalFlag(1));
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(2));
		assertEquals(31, host.avg.getPhase());
		assertEquals(Normal, host.pixel(210, 160));	// 二つ目のマップの場所 0
		host.menu(3);
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		host.wait(600);
		// After going back to the title, the test expects phase 6 and no map drawn.
		assertEquals(6, host.avg.getPhase());
		assertNotEquals(Normal, host.pixel(210, 160));	// マップは消えている
	}
}
