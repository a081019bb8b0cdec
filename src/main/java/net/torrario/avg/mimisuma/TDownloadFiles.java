/*
 * Inert stub: tick reports no work and the return phase is fixed.
 */
package net.torrario.avg.mimisuma;

/** 旧形式のダウンロード（TDownloadFiles2 に置き換わり、作られない） */
public class TDownloadFiles {

	public boolean tick() {
		return false;
	}

	public int getReturnPhase() {
		return TStatus.PTitleStart;
	}
}
