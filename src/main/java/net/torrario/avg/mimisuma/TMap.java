package net.torrario.avg.mimisuma;

import android.content.Context;

public class TMap extends TGeneralMap {
	public TMap(Context context) {
		super(context);
	}

	public void start(int number) {
		avg.setInitScriptTick();
	}
}
