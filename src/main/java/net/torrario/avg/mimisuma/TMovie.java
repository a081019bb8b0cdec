/*
 * Plays a movie by placing a VideoView over the game surface, at the canvas's position and size.
 * play checks where the file is. Local files start at once, files the server can supply are
 * fetched first and started from tick, and anything else resumes the script immediately.
 * Completion, an error or a tap on the view all go through stop, which removes the view and
 * resumes the script.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

/**
 * ムービー（movie/名前.mp4）の再生。キャンバスの上に VideoView を重ねる。
 * 再生中は tick() が true を返し、Avg はほかの処理を止める。
 * 終わり・タップ・バックキー・再生できない時はビューを外してスクリプトを続ける。
 */
public class TMovie implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {
	private Avg avg;
	private AbsoluteLayout absoluteLayout;
	private TScreenStatus tScreenStatus;
	private VideoView view;
	private String fetching;	// サーバーから取得中のファイル

	public TMovie(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		avg = (Avg) context;
		this.absoluteLayout = absoluteLayout;
		this.tScreenStatus = tScreenStatus;
	}

	public void play(String name) {
		String file = "movie/" + name + ".mp4";
		// 0 means readable now and 2 means it can be fetched from the server; any other value
		// means it is unavailable.
		int exists = avg.tstorage.isFileExistsPack(file);
		if (exists == 0) {
			start(file);
		} else if (exists == 2) {
			// 取得が終わってから tick() で再生する
			fetching = file;
			// The file is remembered so the first tick after the fetch can start it.
			avg.tHttp.executeCgi(file, "this", "pack", true);
		} else {
			avg.setInitScriptTick();
		}
	}

	private void start(String file) {
		// getPath copies a packed movie into the cache, so VideoView gets a file path.
		String path = avg.tmediaplayer.getPath(file);
		// Without a path, no view is created and the script resumes.
		if (path == null) {
			avg.setInitScriptTick();
			return;
		}
		view = new VideoView(avg);
		view.setOnCompletionListener(this);
		view.setOnErrorListener(this);
		view.setOnClickListener(this);
		// Uses the same bounds as the canvas surface, so the video covers the game screen.
		absoluteLayout.addView(view, new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
		view.setVideoPath(path);
		view.start();
	}

	// フレーム処理　true : 再生中（取得中は THttp の tick が true を返すのでここへは来ない）
	public boolean tick() {
		if (fetching != null) {
			// fetching is cleared before the check, so the result of a fetch is handled only once.
			String file = fetching;
			fetching = null;
			if (avg.tHttp.getErrorStatus() == THttp2.StatusNoError) {
				start(file);
			} else {
				avg.setInitScriptTick();
			}
		}
		return view != null;
	}

	public boolean isPlaying() {
		return view != null;
	}

	/** 止めてビューを外し、スクリプトを続ける */
	public void stop() {
		if (view != null) {
			// Acts only while a view exists, so repeated calls resume the script a single time.
			view.stopPlayback();
			absoluteLayout.removeView(view);
			view = null;
			avg.setInitScriptTick();
		}
	}

	public void destroy() {
		// Clears any pending fetch so that tick won't start the movie after teardown.
		fetching = null;
		stop();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtil.log("movie error:" + what + "," + extra);
		stop();
		// Returning true marks the error as handled, so VideoView does not show its own error
		// dialog.
		return true;
	}

	@Override
	public void onClick(View v) {
		stop();
	}
}
