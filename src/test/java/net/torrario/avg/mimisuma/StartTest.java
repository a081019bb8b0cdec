package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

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
	public void globalDataOfAnotherDeviceAsksToDeleteTheSaves() throws Exception {
		AvgHost first = AvgHost.start("0123456789abcdef").trialDownloaded();
		first.wait(1000);
		first.controller.pause().stop().destroy();
		AvgHost.write("save/data01.save", "x");

		AvgHost other = AvgHost.start("fedcba9876543210");
		other.wait(300);
		assertEquals(TStatus.PGlobalSavedataFailWait, other.avg.getPhase());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		other.dialog(AlertDialog.BUTTON_POSITIVE);	// 実行
		assertFalse(new File(AvgHost.storage(), "save").exists());
		assertNotNull(AvgHost.dialog());
	}
}
