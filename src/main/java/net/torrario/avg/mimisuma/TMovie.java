package net.torrario.avg.mimisuma;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class TMovie {
	private Avg avg;

	public TMovie(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		avg = (Avg) context;
	}

	public void play(String name) {
		avg.setInitScriptTick();
	}

	public boolean tick() {
		return false;
	}

	public boolean isPlaying() {
		return false;
	}

	public void stop() {
	}

	public void destroy() {
	}
}
