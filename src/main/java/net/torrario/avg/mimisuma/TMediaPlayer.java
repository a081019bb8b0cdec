/*
 * Plays sounds on six channels, each with its own MediaPlayer, loop count, volume and fade state.
 * play and play2 turn the file into a readable path through getPath, prepare a player
 * synchronously and start it. tick, called once per frame, moves each fade one step of FadeFrames
 * and releases a player when a fade-out reaches zero. Each channel's completion callback handles
 * looping by restarting the player until the requested count is reached.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * サウンドの再生。チャンネル 0:BGM 1～4:効果音 5:ボイス。
 * 音声ファイルは TStorage から取り、パックの中のものはキャッシュフォルダに書き出してから開く。
 */
public class TMediaPlayer {
	private static final int ChannelCount = 6;
	private static final int ChannelBGM = 0;
	private static final int ChannelVoice = 5;

	// フェードにかけるフレーム数
	private static final int FadeFrames = 30;

	private Avg avg;
	private Channel[] channels = new Channel[ChannelCount];

	private class Channel implements MediaPlayer.OnCompletionListener {
		MediaPlayer player;
		String file;
		int count;		// 再生回数（0:無限）
		int played;
		int volume = 100;
		int fade = FadeFrames;	// 0..FadeFrames
		int fadeStep;		// 1:フェードイン -1:フェードアウト

		void applyVolume() {
			if (player != null) {
				// The effective volume is the channel volume scaled by fade progress. For example,
				// volume 80 at fade 15 of 30 gives 0.8 * 0.5 = 0.4.
				float v = volume / 100.0f * fade / FadeFrames;
				player.setVolume(v, v);
			}
		}

		void release() {
			if (player != null) {
				player.release();
				player = null;
			}
			fadeStep = 0;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Ignores callbacks from a player that has since been replaced.
			if (mp != player) {
				return;
			}
			// Count 0 never reaches release, so the sound loops forever. With count 2, the first
			// completion makes played 1 and restarts; the second makes it 2 and releases.
			if (count > 0 && ++played >= count) {
				release();
			} else {
				player.seekTo(0);
				player.start();
			}
		}
	}

	public TMediaPlayer(Context context) {
		avg = (Avg) context;
		for (int i = 0; i < ChannelCount; i++) {
			channels[i] = new Channel();
		}
	}

	/** count 回再生する（0:無限）。BGM は同じ曲が鳴っていればそのまま続ける */
	public void play(int ch, String file, boolean fade, int count) {
		Channel c = channels[ch];
		// The same file on the BGM channel keeps playing. If it was fading out, the fade turns
		// into a fade-in from its current level.
		if (ch == ChannelBGM && c.player != null && file != null && file.equals(c.file)) {
			if (c.fadeStep < 0) {
				c.fadeStep = 1;
			}
			return;
		}
		play2(ch, file, fade, count);
	}

	/** 鳴っているかどうかに関わらず最初から再生する */
	public void play2(int ch, String file, boolean fade, int count) {
		Channel c = channels[ch];
		// The previous player is released first, even when the new file is missing, so a missing
		// sound still silences the channel.
		c.release();
		c.file = file;
		c.count = count;
		c.played = 0;
		String path = getPath(file);
		if (path == null) {
			LogUtil.log("sound not found:" + file);
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			LogUtil.log("sound:" + file + ":" + e);
			player.release();
			return;
		}
		player.setOnCompletionListener(c);
		c.player = player;
		// A fading start begins silent and rises one step each tick; otherwise it plays at full
		// volume at once.
		c.fade = fade ? 0 : FadeFrames;
		c.fadeStep = fade ? 1 : 0;
		c.applyVolume();
		player.start();
	}

	/** 再生できるファイルのパス。パックや assets の中のものはキャッシュに書き出す */
	String getPath(String file) {
		if (file == null) {
			return null;
		}
		File local = new File(avg.tstorage.storagePath + file);
		// A loose file in the storage folder is used directly. Anything else is loaded through
		// TStorage and copied to the cache folder under the same relative name, because
		// setDataSource is given a path.
		if (local.isFile()) {
			return local.getPath();
		}
		byte[] data = avg.tstorage.load(file);
		if (data == null) {
			return null;
		}
		File cache = new File(avg.getCacheDir(), file);
		// Creates any subfolders that are part of the relative name.
		cache.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(cache);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return null;
		}
		return cache.getPath();
	}

	public void stop(int ch, boolean fade) {
		Channel c = channels[ch];
		if (fade && c.player != null) {
			// A fade-out only sets the direction, and tick does the work. With no player there is
			// nothing to fade, so release just resets the state.
			c.fadeStep = -1;
		} else {
			c.release();
		}
	}

	public void stopall(boolean fade) {
		for (int i = 0; i < ChannelCount; i++) {
			stop(i, fade);
		}
	}

	public void stopVoice(boolean fade) {
		stop(ChannelVoice, fade);
	}

	public void stopSE(boolean fade) {
		// Only channels 1 to 4, between BGM and voice.
		for (int i = 1; i < ChannelVoice; i++) {
			stop(i, fade);
		}
	}

	public boolean isPlayingVoice() {
		return channels[ChannelVoice].player != null;
	}

	public boolean isPlayingSE() {
		for (int i = 1; i < ChannelVoice; i++) {
			if (channels[i].player != null) {
				return true;
			}
		}
		return false;
	}

	/** 鳴っている BGM（フェードアウト中を除く） */
	public String getFilenamePlayingBGM() {
		Channel c = channels[ChannelBGM];
		return (c.player != null && c.fadeStep >= 0) ? c.file : null;
	}

	public int getCountPlayingBGM() {
		return channels[ChannelBGM].count;
	}

	/** フレームごとのフェード処理 */
	public void tick() {
		for (Channel c : channels) {
			if (c.player != null && c.fadeStep != 0) {
				c.fade += c.fadeStep;
				// Reaching full volume ends the fade. Reaching zero releases the player and sets
				// fade back to full.
				if (c.fade >= FadeFrames) {
					c.fade = FadeFrames;
					c.fadeStep = 0;
				} else if (c.fade <= 0) {
					c.release();
					c.fade = FadeFrames;
					// Skips applyVolume because no player is left.
					continue;
				}
				c.applyVolume();
			}
		}
	}

	/** 音量 0..100。環境設定の音量にも書き込む */
	public void setVolume(int ch, int volume) {
		channels[ch].volume = volume;
		channels[ch].applyVolume();
		// Channels 1 to 4 share one SE volume setting, so the value set last is the one stored.
		if (ch == ChannelBGM) {
			avg.globaldata.environment.setBGMVolume(volume);
		} else if (ch == ChannelVoice) {
			avg.globaldata.environment.setVoiceVolume(volume);
		} else {
			avg.globaldata.environment.setSEVolume(volume);
		}
	}
}
