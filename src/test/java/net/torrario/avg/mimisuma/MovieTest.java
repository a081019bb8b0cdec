/*
 * Checks that #movie holds the script until the movie ends. Local movies play through a VideoView,
 * which the test ends by calling its completion listener or by pressing back, and the back key
 * asks no quit question. A movie that only the local StandIn server has is downloaded into storage
 * first, and one found nowhere is skipped. A tap ends the movie.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieTest {
	/** 画面にある VideoView（なければ null） */
	static VideoView video(AvgHost host) {
		// The first VideoView in drawing order.
		List<VideoView> views = host.views(VideoView.class);
		return views.isEmpty() ? null : views.get(0);
	}

	@Test
	public void aMovieWaitsTheScriptUntilItsEndOrTheBackKey() throws Exception {
		// Sixteen zero bytes are enough; the test only checks the path the VideoView is given.
		AvgHost.write("movie/op.mp4", new byte[16]);
		AvgHost.write("script/start.src", "#movie none\n#movie op\n#set f1 1\n#movie op\n#set f2 1\n");
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.avg.settings.serverURL = null;	// movie/none.mp4 はどこにもない
		host.wait(1000);
		// The test taps this point on the title, and start.src then runs.
		host.tap(600, 50);
		host.wait(1500);
		assertEquals("0123456789abcdef", host.avg.settings.imei);	// ストアアプリなし
		LocalData.Flags f = host.avg.localdata.flags;
		assertEquals(new File(AvgHost.storage(), "movie/op.mp4").getPath(), shadowOf(video(host)).getVideoPath());
		assertEquals(0, f.getLocalFlag(1));

		// Calling the listener directly acts as if playback reached the end.
		shadowOf(video(host)).getOnCompletionListener().onCompletion(null);	// 最後まで再生した
		host.wait(300);
		assertEquals(1, f.getLocalFlag(1));
		assertEquals(0, f.getLocalFlag(2));

		host.key(KeyEvent.KEYCODE_BACK);
		host.wait(300);
		assertEquals(1, f.getLocalFlag(2));
		assertNull(video(host));
		// Back ended the movie rather than asking whether to quit the game.
		assertNull(AvgHost.dialog());	// 終了の確認は出ない
	}

	@Test
	public void aMovieTheServerHasIsFetchedFirstAndATapEndsIt() throws Exception {
		File served = Files.createTempDirectory("movies").toFile();
		new File(served, "movie").mkdirs();
		Files.write(new File(served, "movie/op.mp4").toPath(), new byte[16]);
		AvgHost.write("script/start.src", "#movie none\n#set f1 1\n#movie op\n#set f2 1\n");
		// StandIn serves the temporary folder, and the game downloads op.mp4 from it.
		Process server = StandIn.startServer(served);
		try {
			AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
			host.wait(1000);
			host.tap(600, 50);
			// until also waits in real time, which the download thread needs.
			assertTrue(host.until(() -> video(host) != null, 10000));
			LocalData.Flags f = host.avg.localdata.flags;
			assertEquals(1, f.getLocalFlag(1));	// サーバーにもないものは飛ばした
			assertEquals(16, new File(AvgHost.storage(), "movie/op.mp4").length());
			assertEquals(0, f.getLocalFlag(2));

			host.tap(384, 216);
			assertEquals(1, f.getLocalFlag(2));
			assertNull(video(host));
		} finally {
			// The server is stopped even when an assertion fails.
			StandIn.stop(server);
		}
	}
}
