package net.torrario.avg.mimisuma;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class TBgmMode {
	public TBgmMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
	}

	public void show() {
	}

	public boolean tick(TKey key) {
		return false;
	}
}
