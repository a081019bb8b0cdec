/*
 * Exercises the app's network paths against a local game server that StandIn runs as a separate
 * process. The tests cover the trial pack download on first start, and the error dialog when no
 * server answers or when the pack cannot be written. They also cover resuming a half-written data
 * pack after purchase, fetching a backlog voice that is not in storage, and a refused purchase
 * check. A test that needs the server calls serve first, and stopServer stops it after the test.
 * Without serve, server stays null and stopServer does nothing.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTest {
	/**
	 * Android ID passed to AvgHost.start in every test of this class.
	 */
	private static final String Id = "0123456789abcdef";
	/**
	 * Set only by serve; JUnit makes a new instance per test, so a test that never calls serve
	 * leaves it null.
	 */
	private Process server;
	private File served;

	/** サーバーのスタンドインに files（名前, 中身, ...）を置いて立てる */
	private void serve(Object... files) throws Exception {
		// Each call makes a fresh temporary folder, and that folder becomes the server's root.
		served = Files.createTempDirectory("served").toFile();
		// files alternates name and content, so the loop steps by two. An odd count throws
		// ArrayIndexOutOfBoundsException on the missing content, and a wrong element type throws
		// ClassCastException.
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(served, (String) files[i]);
			// Names such as se/v9.snd need their folder created before the write.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), (byte[]) files[i + 1]);
		}
		// Returns only after the server's port accepts a connection, so requests made right after
		// serve can reach it.
		server = StandIn.startServer(served);
	}

	@After
	public void stopServer() throws InterruptedException {
		if (server != null) {
			StandIn.stop(server);
		}
	}

	/**
	 * True if any ProgressDialog was recorded as shown. Dismissed dialogs stay in ShadowDialog's
	 * list, so this says one appeared at some point, not that it is still open.
	 */
	private static boolean progressShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theFirstStartDownloadsTheTrialPack() throws Exception {
		// The pack's start script sets f1 to 3, so after Start, local flag 1 equal to 3 proves the
		// downloaded script ran.
		serve("trial.pack", AvgHost.pack("script/start.src", "#set f1 3\n"));
		AvgHost host = AvgHost.start(Id);
		assertTrue(host.until(() -> host.avg.globaldata.environment.getDownloadedFiles() == 1, 15000));
		assertTrue(progressShown());
		host.wait(500);
		host.tap(600, 50);	// Start
		host.wait(1000);
		assertEquals(3, host.avg.localdata.flags.getLocalFlag(1));
	}

	@Test
	public void stoppingAFailedDownloadEndsTheGame() throws Exception {
		AvgHost host = AvgHost.start(Id);	// サーバーなし
		// The progress dialog shows while the download is tried. The wait is for the next dialog
		// that is not a ProgressDialog, which is the failure prompt.
		assertTrue(host.until(() -> AvgHost.dialog() != null && !(AvgHost.dialog() instanceof ProgressDialog), 15000));
		host.dialog(AlertDialog.BUTTON_NEGATIVE);	// 中止
		// After Cancel, nothing has been counted as downloaded; the next dialog asks for
		// confirmation before the game finishes.
		assertEquals(0, host.avg.globaldata.environment.getDownloadedFiles());
		host.dialog(AlertDialog.BUTTON_POSITIVE);	// 確認
		host.wait(100);
		assertTrue(host.avg.isFinishing());
	}

	@Test
	public void aPackThatCannotBeSavedIsAFailedDownload() throws Exception {
		serve("trial.pack", AvgHost.pack("script/start.src", "#title\n"));
		// A folder where the pack file would go makes the save fail even though the server serves
		// the pack.
		new File(AvgHost.storage(), "trial.pack").mkdirs();	// 書き込めない
		AvgHost host = AvgHost.start(Id);
		assertTrue(host.until(() -> AvgHost.dialog() != null && !(AvgHost.dialog() instanceof ProgressDialog), 15000));
		assertEquals(0, host.avg.globaldata.environment.getDownloadedFiles());
	}

	@Test
	public void onceBoughtTheFilePacksAreDownloadedResumingAnInterruptedOne() throws Exception {
		byte[] trial = AvgHost.pack("script/start.src", "#title\n");
		// 20000 copies of 'a' make bg/a.txt the bulk of data.pack. The half written at the next
		// lines then cuts inside the pack's contents.
		char[] big = new char[20000];
		Arrays.fill(big, 'a');
		byte[] data = AvgHost.pack("bg/a.txt", new String(big), "se/b.snd", "b");
		serve("trial.pack", trial, "data.pack", data);
		AvgHost.write("trial.pack", trial);
		// Only data.length / 2 bytes are on disk; e.g. a 20100-byte pack leaves 10050 bytes to
		// resume from.
		AvgHost.write("data.pack", Arrays.copyOf(data, data.length / 2));	// 途中で切れたもの
		AvgHost host = AvgHost.start(Id);
		// The purchase is saved before the check, and the dialog that follows offers to download
		// the packs.
		host.avg.authentication.bought = true;
		host.avg.authentication.save();
		assertTrue(host.until(() -> AvgHost.dialog() != null, 5000));
		host.dialog(AlertDialog.BUTTON_POSITIVE);	// ダウンロードする
		// Two downloaded files means trial.pack and data.pack are both counted.
		assertTrue(host.until(() -> host.avg.globaldata.environment.getDownloadedFiles() == 2, 15000));
		// Byte-for-byte equality with the served pack shows the interrupted file ended complete,
		// not truncated or doubled.
		assertArrayEquals(data, Files.readAllBytes(new File(AvgHost.storage(), "data.pack").toPath()));
		assertEquals(0, host.avg.tstorage.isFileExistsPack("se/b.snd"));
	}

	@Test
	public void aVoiceOfTheBacklogIsFetchedThenPlayed() throws Exception {
		// The voice exists only on the server, not in storage, so playing it from the backlog has
		// to download it first.
		serve("se/v9.snd", "v".getBytes());
		AvgHost host = ScriptTest.run("#voice v9\n声。\n*\n");
		host.swipe(300, 100, 300, 300);	// バックログ
		host.wait(600);
		// A one-element array lets the listener lambda store the shadow. The listener is set after
		// the swipe, so only players created from the tap are caught.
		ShadowMediaPlayer[] voice = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> voice[0] = shadow);
		host.tapItem(0, false);
		assertTrue(host.until(() -> voice[0] != null, 10000));
		// The fetched voice is kept in storage at the same relative path the server used.
		assertTrue(new File(AvgHost.storage(), "se/v9.snd").isFile());
		assertTrue(voice[0].isReallyPlaying());
	}

	@Test
	public void thePurchaseCheckIsRefused() throws Exception {
		// An empty server folder, so the purchase check gets an answer without a purchase.
		serve();
		AvgHost host = ScriptTest.run("#buycheck x android\n#set f1 1\n");
		// f1 reaching 1 shows the script went on past #buycheck, yet bought stayed false.
		assertTrue(host.until(() -> host.avg.localdata.flags.getLocalFlag(1) == 1, 10000));
		assertFalse(host.avg.authentication.bought);
	}
}
