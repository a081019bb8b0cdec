/*
 * Runs a script that has a plain select and then an fselect, taps the choice boxes by screen
 * position, and checks the phase, the grey drawing of a closed choice, and the local flags that
 * each branch sets.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChoiceTest {
	@Test
	public void selectJumpsToTheTappedLabelAndFselectShowsOnlyOpenChoices() throws Exception {
		AvgHost host = ScriptTest.run("#bgc black\n#wipe fade\n#select yes no\nはい\nいいえ\n"
				+ "#label yes\n#set f1 1\n#goto next\n#label no\n#set f1 2\n"
				+ "#label next\n#set f2 5\n#fselect f2 1 a b c\n一\n二\n三\n#label a\n#set f3 1\n#label b\n#label c\n#set f4 1\n");
		// 2 つの選択肢は中央 180 を挟んで y 123 と 218 から 40 の高さ
		assertEquals(TStatus.PSelectTick, host.avg.getPhase());
		assertTrue(SceneTest.shows(host, 184, 123, 584, 163, SceneTest.White));
		assertTrue(SceneTest.shows(host, 184, 218, 584, 258, SceneTest.White));
		// y 240 falls in the second box (218–258), so the script jumps to label no and sets f1 to
		// 2; the test expects the chosen index, 1, in flag 0.
		host.tap(384, 240);
		host.wait(300);
		assertEquals(2, host.avg.localdata.flags.getLocalFlag(1));
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(0));

		// 開いているのは 1 番目と 3 番目、選べるのは 1 番目だけ
		assertEquals(TStatus.PSelectTick, host.avg.getPhase());
		assertFalse(SceneTest.shows(host, 184, 218, 584, 258, SceneTest.White));
		assertTrue(SceneTest.shows(host, 184, 218, 584, 258, SceneTest.near(0x808080)));
		// The grey second slot cannot be chosen, so the select stays open.
		host.tap(384, 240);
		host.wait(300);
		assertEquals(TStatus.PSelectTick, host.avg.getPhase());
		// y 140 falls in the first box (123–163): the script jumps to a and sets f3, and the test
		// expects the index 0 in flag 0.
		host.tap(384, 140);
		host.wait(300);
		assertEquals(0, host.avg.localdata.flags.getLocalFlag(0));
		assertEquals(1, host.avg.localdata.flags.getLocalFlag(3));
	}
}
