package net.torrario.avg.mimisuma;

import android.content.Context;
import android.graphics.Canvas;

public class TGeneralMap {
	protected Avg avg;

	public TGeneralMap(Context context) {
		avg = (Avg) context;
	}

	public void initialize() {
	}

	public void setBG(String path) {
	}

	public void setItem(int index, String name, int x, int y, String label) {
	}

	public void setDisabled(int index) {
	}

	public void setEnabled(int index) {
	}

	public void setWindow(int x, int y, int time) {
	}

	public void start() {
		avg.setInitScriptTick();
	}

	public void tick(TKey key) {
	}

	public void end() {
		avg.setInitScriptTick();
	}

	public void hide() {
	}

	public void render(Canvas canvas) {
	}
}
