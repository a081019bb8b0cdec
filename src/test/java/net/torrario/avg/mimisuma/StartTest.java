/*
 * Checks start-up paths. The app reaches the title and writes global.save. On API 26 to 31 an old
 * pack in external storage that cannot be moved stays in place. Global data saved under another
 * device ID leads to a prompt that deletes the saves.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void startsToTheTitleAndItsButtonsAct() throws Exception {
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.wait(2000);
		assertEquals(TStatus.PTitleTick, host.avg.getPhase());
		assertTrue(new File(AvgHost.storage(), "save/global.save").isFile());
		assertFalse(host.avg.tconfig.getVisible());

		host.tap(600, 270);	// 設定
		host.wait(600);
		assertTrue(host.avg.tconfig.getVisible());
	}

	@Test
	public void onAndroid8To12APackThatCannotBeMovedStaysWhereItWas() throws Exception {
		// Restored in finally so later tests see the real SDK level.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);	// 再配置は API 26～31 だけ
		try {
			File old = new File(Environment.getExternalStorageDirectory(), "torrario/mimisuma/trial.pack");
			old.getParentFile().mkdirs();
			// A pack with no entries at the old external-storage location.
			Files.write(old.toPath(), AvgHost.pack());
			new File(AvgHost.storage(), "trial.pack").mkdirs();	// 移す先に書けない
			// Reports plenty of free space, so the unwritable destination is what stops the move.
			ShadowStatFs.registerStats(AvgHost.storage(), 100000, 100000, 100000);
			AvgHost host = AvgHost.start("0123456789abcdef");
			assertTrue(host.until(() -> AvgHost.dialog() != null, 1000));
			host.dialog(AlertDialog.BUTTON_POSITIVE);	// はい
			assertTrue(host.until(() -> AvgHost.dialog() != null
					&& "データの整理を中断しました。".equals(String.valueOf(shadowOf(AvgHost.dialog()).getMessage())), 5000));
			assertTrue(old.isFile());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void globalDataOfAnotherDeviceAsksToDeleteTheSaves() throws Exception {
		AvgHost first = AvgHost.start("0123456789abcdef").trialDownloaded();
		first.wait(1000);
		// The first instance is torn down so the second starts against the same storage.
		first.controller.pause().stop().destroy();
		// A save that should be removed along with the rest.
		AvgHost.write("save/data01.save", "x");

		// A different ID makes the stored global data fail to load.
		AvgHost other = AvgHost.start("fedcba9876543210");
		other.wait(300);
		assertEquals(TStatus.PGlobalSavedataFailWait, other.avg.getPhase());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		other.dialog(AlertDialog.BUTTON_POSITIVE);	// 実行
		// The whole save folder is gone, global.save included, and another dialog follows.
		assertFalse(new File(AvgHost.storage(), "save").exists());
		assertNotNull(AvgHost.dialog());
	}
}
