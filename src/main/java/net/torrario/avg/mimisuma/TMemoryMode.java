package net.torrario.avg.mimisuma;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class TMemoryMode {
	public TMemoryMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
	}

	public void show() {
	}

	public boolean tick(TKey key) {
		return false;
	}
}
