/*
 * Covers the save list. A save to an empty slot goes straight through, while saving over a used
 * slot or deleting it by long press asks first. The second test shows that #savepoint, #call,
 * #next and #select each write the AUTO slot, which Continue then loads. autoSlotFlag reads the
 * AUTO file into a clone so the running game's data is untouched.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveScreensTest {
	@Test
	public void aUsedSlotIsOverwrittenOrDeletedOnlyAfterConfirming() throws Exception {
		AvgHost host = ScriptTest.run("一つ目。\n*\n二つ目。\n*\n");
		host.menu(0);
		host.wait(600);
		host.tapItem(1, false);	// 空き枠はそのまま保存
		host.key(KeyEvent.KEYCODE_BACK);
		host.wait(600);
		host.tap(300, 200);
		host.wait(1000);

		host.menu(0);
		host.wait(600);
		host.tapItem(1, false);
		host.wait(300);
		// The overwrite prompt quotes the message stored in the slot, here the first one.
		String ask = shadowOf(AvgHost.dialog()).getMessage().toString();
		assertTrue(ask, ask.contains("一つ目。") && ask.endsWith("上書きしますか？"));
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		// Index 2 of the loaded strings is the stored message; "二つ目。" means the overwrite
		// happened.
		assertEquals("二つ目。", host.avg.tstorage.loadLocalDataStrings(host.avg.localdata, "save/data01.save")[2]);

		host.tapItem(1, true);	// 長押しで削除
		host.wait(300);
		assertTrue(shadowOf(AvgHost.dialog()).getMessage().toString().endsWith("削除しますか？"));
		// Cancel leaves the save file in place; the second long press is confirmed and deletes it.
		host.dialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(AvgHost.storage(), "save/data01.save").isFile());
		host.tapItem(1, true);
		host.wait(300);
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(AvgHost.storage(), "save/data01.save").exists());
	}

	@Test
	public void nextCallSelectAndSavepointWriteTheAutoSlotThatContinueLoads() throws Exception {
		// sub.src sets f1 to 3 before #next, and third.src sets it to 4 before #select, so each
		// save point leaves a different f1.
		AvgHost.write("script/sub.src", "二つ目。\n*\n#set f1 3\n#next third\n");
		AvgHost.write("script/third.src", "三つ目。\n*\n#set f1 4\n#select a b\n右へ\n左へ\n#label a\n#label b\n");
		AvgHost host = ScriptTest.run("#set f1 1\n#savepoint\n一つ目。\n*\n#set f1 2\n#call sub\n");
		assertEquals(1, autoSlotFlag(host));
		// Trace: #savepoint saved f1 = 1. Each tap passes a message and reaches the next save
		// point: #call sub with f1 = 2, #next third with 3, #select with 4.
		for (int f = 2; f <= 4; f++) {	// call, next, select
			host.tap(300, 200);
			host.wait(1000);
			assertEquals(f, autoSlotFlag(host));
		}
		// The game is left waiting at the select.
		assertEquals(TStatus.PSelectTick, host.avg.getPhase());

		host.menu(3);	// タイトルへ
		host.dialog(AlertDialog.BUTTON_POSITIVE);
		host.wait(1000);
		// Continue opens the load list, where item 0 is the AUTO slot.
		host.tap(600, 94);	// Continue
		host.wait(600);
		host.tapItem(0, false);	// AUTO
		host.wait(1500);
		// Loading AUTO reopens third.src with f1 = 4 and waits at the same select.
		assertEquals("script/third.src", host.avg.localdata.script.getStatus().getName());
		assertEquals(4, host.avg.localdata.flags.getLocalFlag(1));
		assertEquals(TStatus.PSelectTick, host.avg.getPhase());
	}

	/** AUTO 枠（save/data00.save）の f1 */
	private static int autoSlotFlag(AvgHost host) {
		// The clone gives loadLocalData a target other than the live localdata, so reading the
		// slot changes nothing on screen.
		LocalData data = host.avg.localdata.clone();
		assertTrue(host.avg.tstorage.loadLocalData(data, "save/data00.save"));
		return data.flags.getLocalFlag(1);
	}
}
