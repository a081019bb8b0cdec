/*
 * Runs scripts through the interpreter and reads the resulting flags. One script covers #if/#else,
 * a conditional jump, #call into a label of another file with #return, and #goto. It also covers
 * the s, w and t flag prefixes, operator precedence, and a #goto to a label that does not exist.
 * run is shared with the other test classes: it writes start.src, starts with the trial marked as
 * downloaded, taps Start and lets 1.5 s pass.
 */
package net.torrario.avg.mimisuma;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest {
	/** タイトルの Start から script/start.src を最後まで流す */
	static AvgHost run(String script) throws Exception {
		// Written before start so the script read at Start is this one.
		AvgHost.write("script/start.src", script);
		AvgHost host = AvgHost.start("0123456789abcdef").trialDownloaded();
		host.wait(1000);
		host.tap(600, 50);
		host.wait(1500);
		return host;
	}

	@Test
	public void flagsBranchesCallsAndExpressions() throws Exception {
		AvgHost.write("script/sub.src", "#set f9 1\n#label entry\n#set f6 42\n#return\n");
		// Trace: f1 = 5 + 3 = 8, so f2 = 1 and f3 = 2. (8+2)*3 == 30 and f9 is 0, so the jump
		// skips f4. sub:entry sets f6 = 42 but not f9, and the goto skips f5. s1 = 42 - 50 = -8
		// and w0 = 7 * 6 = 42, while t1 stays false. 8+1 == 9 and 9-0 == 9 set f7, then "goto
		// nowhere" halts before f8.
		AvgHost host = run(
				"#set f1 5\n"
				+ "#add f1 3\n"
				+ "#if f1==8\n#set f2 1\n#else\n#set f2 2\n#endif\n"
				+ "#if f1!=8\n#set f3 1\n#else\n#set f3 2\n#endif\n"
				+ "#if (f1+2)*3==30&&!f9 yes\n#set f4 99\n#label yes\n"
				+ "#call sub:entry\n"
				+ "#goto skip\n#set f5 99\n#label skip\n"
				+ "#set s1 f6\n#sub s1 50\n"
				+ "#set w0 7\n#mul w0 6\n"
				+ "#set t1 0\n"
				+ "#if f1+(0||1)==9&&9-(f1&&0)==9\n#set f7 1\n#endif\n"
				+ "#goto nowhere\n#set f8 1\n");
		LocalData.Flags f = host.avg.localdata.flags;
		assertEquals(8, f.getLocalFlag(1));
		assertEquals(1, f.getLocalFlag(2));
		assertEquals(2, f.getLocalFlag(3));
		assertEquals(0, f.getLocalFlag(4));
		assertEquals(0, f.getLocalFlag(5));
		assertEquals(1, f.getLocalFlag(7));
		assertEquals(0, f.getLocalFlag(8));	// 無いラベルへの goto はそこで待つ
		assertEquals(TStatus.PScriptTick, host.avg.getPhase());
		assertEquals(42, f.getLocalFlag(6));
		assertEquals(0, f.getLocalFlag(9));	// sub.src のラベルより前は通らない
		// s1 lands in global flag 1.
		assertEquals(-8, host.avg.globaldata.flags.getGlobalFlag(1));
		// w0 lands in the last local flag, at index localFlagSize.
		assertEquals(42, f.getLocalFlag(host.avg.settings.localFlagSize));
		assertEquals(false, host.avg.globaldata.flags.getTitleMenuFlag(1));
		assertEquals("script/start.src", host.avg.localdata.script.getStatus().getName());
	}
}
