/*
 * Plays BGM, SE and voice from scripts and the config screen, and checks the Robolectric
 * MediaPlayer shadows. Before each test, sounds records every created player and writes the sound
 * files the scripts name. last finds the newest player for a storage file. The tests cover
 * repeated SE with #se wait, a voice stopped by advancing, auto mode waiting for a voice, and BGM
 * fade-out. They also cover a BGM volume kept across a restart, and pause and resume replacing the
 * BGM player.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {
	/**
	 * Shadows in creation order; last searches backwards for the newest.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void sounds() throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		for (String name : new String[] { "bgm/bgm01.snd", "bgm/bgm03.snd", "se/door.snd", "se/v001.snd" }) {
			// These files only need to exist in storage for the players to be created.
			AvgHost.write(name, "x");
		}
	}

	/**
	 * Returns the newest player whose data source is that storage file, or null if none was made.
	 */
	private ShadowMediaPlayer last(String file) {
		for (int i = players.size() - 1; i >= 0; i--) {
			if (players.get(i).getDataSource().equals(DataSource.toDataSource(new File(AvgHost.storage(), file).getPath()))) {
				return players.get(i);
			}
		}
		return null;
	}

	@Test
	public void scriptBgmSeVoiceAndAuto() throws Exception {
		AvgHost host = ScriptTest.run("#bgm 3\n#se door 2\n#se wait\n#set f1 1\n"
				+ "#voice v001\n声のある一つ目。\n*\n#set f2 1\n#voice v001\n二つ目。\n*\n#set f3 1\n#bgm stop\n");
		TMediaPlayer sound = host.avg.tmediaplayer;
		assertEquals("bgm/bgm03.snd", sound.getFilenamePlayingBGM());
		assertEquals(0, sound.getCountPlayingBGM());
		assertTrue(sound.isPlayingSE());	// 2 回目
		assertEquals(0, host.avg.localdata.flags.getLocalFlag(1));
		// "#se door 2" plays twice, and "#se wait" holds f1 at 0 until both plays end.
		host.wait(1200);
		assertFalse(sound.isPlayingSE());
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(1));
		assertTrue(sound.isPlayingVoice());

		DataSource voice = DataSource.toDataSource(new File(AvgHost.storage(), "se/v001.snd").getPath());
		// Set before the second voice starts, so it lasts 3000 ms while the other sounds last 1000
		// ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(voice) ? 3000 : 1000, 0));
		ShadowMediaPlayer first = last("se/v001.snd");
		host.tap(300, 200);	// 送るとボイスは止まる
		host.wait(300);
		assertFalse(first.isReallyPlaying());
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(2));
		assertTrue(sound.isPlayingVoice());

		host.swipe(600, 200, 200, 200);	// オート: ボイスが終わるまで待つ
		host.wait(1000);
		// One second into auto, the 3 s voice still holds the script before "#set f3 1".
		assertEquals(0, host.avg.localdata.flags.getLocalFlag(3));
		assertTrue(host.until(() -> host.avg.localdata.flags.getLocalFlag(3) == 1, 2500));
		assertNull(sound.getFilenamePlayingBGM());	// フェードアウト中
		// The BGM player keeps playing while fading, then stops within 1.2 s.
		assertTrue(last("bgm/bgm03.snd").isReallyPlaying());
		host.wait(1200);
		assertFalse(last("bgm/bgm03.snd").isReallyPlaying());
	}

	@Test
	public void bgmVolumeOfTheConfigScreenStaysAfterARestart() throws Exception {
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.wait(1000);
		host.tap(600, 270);	// 設定
		host.wait(600);
		// Row 8 is the first volume row; tapping it shows the SeekBar.
		host.tapItem(8, false);
		SeekBar bar = host.views(SeekBar.class).get(0);
		bar.setProgress(80);
		// A progress of 80 sets volume 0.8 on the title BGM player.
		assertEquals(0.8f, last("bgm/bgm01.snd").getLeftVolume(), 0.001f);
		// A full lifecycle teardown, so the second start reads the saved settings from storage.
		host.controller.pause().stop().destroy();

		AvgHost again = AvgHost.start("0123456789abcdef");
		again.wait(2000);
		assertEquals(80, again.avg.globaldata.environment.getBGMVolume());
		assertEquals(0.8f, last("bgm/bgm01.snd").getLeftVolume(), 0.001f);
		assertTrue(last("bgm/bgm01.snd").isReallyPlaying());
	}

	@Test
	public void pauseStopsAndResumePlaysTheBgmAgain() throws Exception {
		AvgHost host = ScriptTest.run("#bgm 3\n#wait 5000\n");
		ShadowMediaPlayer before = last("bgm/bgm03.snd");
		host.controller.pause();
		assertFalse(before.isReallyPlaying());
		host.controller.resume();
		host.wait(100);
		// Resume creates a new player instead of restarting the old one.
		assertTrue(last("bgm/bgm03.snd") != before && last("bgm/bgm03.snd").isReallyPlaying());
	}
}
