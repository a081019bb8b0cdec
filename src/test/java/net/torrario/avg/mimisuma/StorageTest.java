/*
 * Checks how TStorage resolves a resource name across three sources and how it reports whether the
 * server can supply a file. The first test reads with nothing written yet, then writes and opens a
 * data.pack, then writes a loose file; each later source overrides the earlier one for the same
 * name. The second test writes the pack before AvgHost.start and checks the codes isFileExistsPack
 * returns.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest {
	@Test
	public void aFileBeatsAPackEntryWhichBeatsAnAsset() throws Exception {
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		TStorage storage = host.avg.tstorage;
		assertEquals(Arrays.asList("#title"), storage.loadScript("script/initial.src"));
		assertNotNull(storage.loadImage("icon_auto"));	// 拡張子なしは .png

		AvgHost.write("data.pack", AvgHost.pack("script/initial.src", "#pack", "staff.txt", "A\nB"));
		// The pack is written after start, so openPack is called before the lookups that expect
		// its entries.
		storage.openPack();
		assertEquals(Arrays.asList("#pack"), storage.loadScript("script/initial.src"));
		// The name "staff" finds the pack entry staff.txt, and "A\nB" is split at the newline into
		// two lines.
		assertEquals(Arrays.asList("A", "B"), storage.loadText("staff"));

		AvgHost.write("script/initial.src", "#file");
		// The loose file written after the pack wins over the pack entry "#pack".
		assertEquals(Arrays.asList("#file"), storage.loadScript("script/initial.src"));
		// A name found in no source gives null, not an empty list.
		assertNull(storage.loadScript("script/none.src"));
	}

	@Test
	public void isFileExistsPackTellsWhetherTheServerCanGiveIt() throws Exception {
		// The pack exists before start, so this test needs no openPack call.
		AvgHost.write("data.pack", AvgHost.pack("se/a.snd", "a"));
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		TStorage storage = host.avg.tstorage;
		// Code 0 means the pack or the preset files hold the name; 2 means neither does but a
		// server URL is set.
		assertEquals(0, storage.isFileExistsPack("se/a.snd"));
		assertEquals(0, storage.isFileExistsPack("icon_skip.png"));
		assertEquals(2, storage.isFileExistsPack("se/b.snd"));
		// Without a server URL, a missing name gives 1 instead of 2.
		host.avg.settings.serverURL = null;
		assertEquals(1, storage.isFileExistsPack("se/b.snd"));
	}
}
