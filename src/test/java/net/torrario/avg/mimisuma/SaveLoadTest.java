/*
 * Saves to slot 1 at the first message, then advances past a second message that changes the flag,
 * background and characters. It then loads slot 1 and checks that the flag, script position,
 * message and both image layers came back. image[0] holds the background and image[1] the CG set
 * with #cg 0, as the file names show.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	@Test
	public void aSavedSlotBringsBackPositionFlagsAndImages() throws Exception {
		AvgHost.writeImage("bg/bg01.jpg", 768, 432, 0xff204080);
		AvgHost.writeImage("bg/bg02.jpg", 768, 432, 0xff802040);
		AvgHost.writeImage("cg/ch01.png", 200, 300, 0xffe0c0a0);
		AvgHost host = ScriptTest.run("#bg bg01\n#cg 0 ch01 200 40\n#set f1 7\n一つ目。\n*\n"
				+ "#set f1 9\n#bg bg02\n#clearcg all\n二つ目。\n*\n");
		assertEquals("一つ目。", host.avg.localdata.script.getMessage());
		// The script counter marks the position at the first message; the same value after loading
		// shows the position was restored.
		int counter = host.avg.localdata.script.getStatus().getCounter();

		host.menu(0);	// セーブ
		host.wait(600);
		// Item 1 is the first manual slot, written to save/data01.save.
		host.tapItem(1, false);
		host.key(KeyEvent.KEYCODE_BACK);
		host.wait(600);

		// Advances to the second message, which first sets f1 to 9 and changes the background to
		// bg02.
		host.tap(300, 200);
		host.wait(1000);
		assertEquals(9, host.avg.localdata.flags.getLocalFlag(1));
		assertEquals("二つ目。", host.avg.localdata.script.getMessage());

		host.menu(1);	// ロード
		host.wait(600);
		host.tapItem(1, false);
		host.wait(1500);
		LocalData data = host.avg.localdata;
		assertEquals(7, data.flags.getLocalFlag(1));
		assertEquals(counter, data.script.getStatus().getCounter());
		assertEquals("一つ目。", data.script.getMessage());
		assertEquals("bg/bg01.jpg", data.image[0].getFileName());
		assertEquals("cg/ch01.png", data.image[1].getFileName());
		assertEquals(200, data.image[1].getX());
	}
}
