/*
 * Adapts THttp2 to older call signatures by discarding the extra arguments.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.widget.AbsoluteLayout;

/** ゲームサーバーから 1 ファイルを保存フォルダに取得する（転送は THttp2 と同じ） */
public class THttp extends THttp2 {

	public THttp(Context context, AbsoluteLayout layer) {
		super(context, layer);
	}

	/** file を取得する（取得先・種別・待ちの指定は常に保存フォルダ・パック・待つ） */
	public void executeCgi(String file, String target, String type, boolean wait) {
		// Only file is used, as both arguments of execute; target, type and wait are ignored.
		execute(file, file);
	}

	// フレーム処理　true : 処理中
	public boolean tick(int phase) {
		return tick();
	}

	public void cancel(boolean wait) {
		cancel();
	}
}
