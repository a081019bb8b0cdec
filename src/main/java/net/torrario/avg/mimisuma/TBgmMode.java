/*
 * Shows the BGM list from xml_bgmmode, with each entry captioned by its title attribute. Tapping
 * an entry plays its element text as a file on channel 0, and every entry can be tapped.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * BGM モード。xml_bgmmode.xml の曲（<bgm title="曲名">bgm01</bgm>）を並べ、押した曲を BGM チャンネルで鳴らす。閉じると止める。
 */
public class TBgmMode extends TTitleList {

	public TBgmMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		super(context, absoluteLayout, tScreenStatus, R.xml.xml_bgmmode, "bgm", "title");
	}

	String getCaption(int position) {
		return attributes.get(position)[0];
	}

	boolean isOpen(int position) {
		return true;
	}

	void choose(int position) {
		// Count 0 loops the song forever. Because play keeps a BGM that is already playing,
		// tapping the current song does not restart it.
		avg.tmediaplayer.play(0, TScript.BGMPath + texts.get(position) + TScript.BGMExt, false, 0);
	}

	// 閉じる時に曲を止める
	void hide() {
		// A fading stop only marks the fade-out; TMediaPlayer.tick lowers the volume and then
		// releases the player.
		avg.tmediaplayer.stop(0, true);
		super.hide();
	}
}
