/*
 * Runs a tappable map screen: a background with numbered place images drawn over it, plus an
 * optional timed scroll of the view. Callers build it with initialize, setBG, setItem, setEnabled,
 * setDisabled and setWindow. start then shows it and switches Avg to tickPhase. Each tick moves
 * any scroll forward and turns touch input into a focused place. On a tap over a focused place,
 * its number goes into local flag 0, its label is jumped to if it has one, and the phase moves to
 * tickPhase + 1.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.TreeMap;

/**
 * 汎用マップ（スクリプトの map コマンド）。
 * 背景の上に場所の画像（左半分が通常、右半分が押下）を置き、触れた場所の番号をローカルフラグ 0 に入れてラベルへ飛ぶ。
 */
public class TGeneralMap {
	protected Avg avg;
	// 表示中のフェーズ（次の番号が終了）
	protected int tickPhase = TStatus.PGeneralMapTick;
	private Bitmap bg;
	/**
	 * Keyed by place number. The TreeMap keeps drawing and hit testing in ascending number order,
	 * and setItem with an existing number replaces that place.
	 */
	private TreeMap<Integer, Place> places = new TreeMap<Integer, Place>();
	private boolean visible;
	// 表示位置（マップ座標）のスクロール
	private int sx, sy, tx, ty;
	/**
	 * Scroll start and end times in uptime milliseconds. While ttime is 0, pos returns the target
	 * directly.
	 */
	private long stime, ttime;
	private boolean scrolling;

	public TGeneralMap(Context context) {
		avg = (Avg) context;
	}

	public void initialize() {
		bg = null;
		places.clear();
		sx = sy = tx = ty = 0;
		ttime = 0;
		scrolling = false;
	}

	public void setBG(String path) {
		bg = avg.tstorage.loadImage(path);
	}

	public void setItem(int index, String name, int x, int y, String label) {
		Bitmap image = avg.tstorage.loadImage("cg/" + name + (avg.settings.fileExtIsImg ? ".img" : ".png"));
		places.put(index, new Place(image, x, y, label));
	}

	public void setDisabled(int index) {
		if (places.containsKey(index)) places.get(index).enabled = false;
	}

	public void setEnabled(int index) {
		if (places.containsKey(index)) places.get(index).enabled = true;
	}

	public void setWindow(int x, int y, int time) {
		// The current in-between position becomes the new start, so a scroll begun mid-way
		// continues from where the view is instead of jumping.
		sx = pos(sx, tx);
		sy = pos(sy, ty);
		tx = x;
		ty = y;
		stime = SystemClock.uptimeMillis();
		// With a time of 0 or less the scroll counts as finished, so pos returns x and y without
		// dividing by the zero-length span.
		ttime = stime + time;
		scrolling = true;
		redraw();
	}

	public void start() {
		visible = true;
		// Leftover input is cleared so it is not read as a touch on a place.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		redraw();
		avg.setPhase(tickPhase);
	}

	public void tick(TKey key) {
		if (scrolling) {
			// スクロール中は毎フレーム描き直す（終わった後も一度）
			scrolling = SystemClock.uptimeMillis() < ttime;
			redraw();
		}
		int i = keyAction(key);
		if (i != -1) {
			// The chosen number is stored before the jump, so the script at the label can branch
			// on it.
			avg.localdata.flags.setLocalFlag(0, i);
			if (places.get(i).label != null) {
				avg.tScript.gotoLabelorFile(places.get(i).label);
			}
			// The phase advances even without a label, so the script continues after the map
			// command.
			avg.setPhase(tickPhase + 1);
		}
	}

	// 触れた場所の番号（選ばれていなければ -1）
	private int keyAction(TKey key) {
		int status = key.getStatus();
		int wx = pos(sx, tx), wy = pos(sy, ty);
		// Touch coordinates are on screen, so the scroll offset is added to reach map coordinates.
		// The first enabled place under the point, in number order, gets focus.
		if (status == TKey.S_Down) {
			TPoint pos = key.getDownPoint();
			for (Place p : places.values()) {
				if (pos != null && p.checkPos(pos.x + wx, pos.y + wy)) {
					p.setFocused(true);
					break;
				}
			}
		} else if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap) {
			// A tap returns whichever place is still focused, or -1 if none is. It then clears all
			// focus and the key state, so the same tap is not used twice.
			int target = -1;
			for (int i : places.keySet()) {
				if (places.get(i).focus) target = i;
				places.get(i).setFocused(false);
			}
			key.clear();
			key.clearKeyCode();
			return target;
		} else if (status == TKey.S_Move || status == TKey.S_LongMove) {
			TPoint down = key.getDownPoint();
			TPoint current = key.getCurrentPoint();
			for (Place p : places.values()) {
				// A place stays focused during a drag only while both the down point and the
				// current point are on it, so dragging off cancels the choice.
				p.setFocused(down != null && current != null
						&& p.checkPos(down.x + wx, down.y + wy) && p.checkPos(current.x + wx, current.y + wy));
			}
		} else if (status == TKey.S_Fling) {
			// A fling clears focus and never selects a place.
			for (Place p : places.values()) p.setFocused(false);
		}
		return -1;
	}

	public void end() {
		hide();
		avg.setInitScriptTick();
	}

	public void hide() {
		if (visible) {
			// redraw must run while visible is still true, because it does nothing once hidden.
			// This lets the screen refresh without the map.
			redraw();
			visible = false;
		}
	}

	public void render(Canvas canvas) {
		if (!visible) return;
		int wx = pos(sx, tx), wy = pos(sy, ty);
		if (bg != null) canvas.drawBitmap(bg, -wx, -wy, null);
		for (Place p : places.values()) p.render(canvas, wx, wy);
	}

	// スクロール中の位置（move bg と同じく時間で直線に動く）
	private int pos(int s, int t) {
		long ctime = SystemClock.uptimeMillis();
		if (ctime >= ttime) return t;
		// Moves in a straight line over time. For example, s 0 and t 100 at 250 ms into a 1000 ms
		// scroll gives 0 + 100*250/1000 = 25 before the cast.
		return (int) (s + (t - s) * (ctime - stime) / (ttime - stime) + 0.5);
	}

	// 表示中なら描き直して表へ写す（setRenewFlag だけでは裏画面しか変わらない）
	private void redraw() {
		if (visible) avg.tcanvas.setWipe(1, null, 0);
	}

	class Place {
		private Bitmap image;
		private int x, y;
		private String label;
		private boolean enabled = true;
		private boolean focus;

		Place(Bitmap image, int x, int y, String label) {
			this.image = image;
			this.x = x;
			this.y = y;
			this.label = label;
		}

		void render(Canvas canvas, int wx, int wy) {
			if (image == null) return;
			// w is the width of one frame. Focus shifts the source rectangle by w, and the
			// destination is the place's map position minus the scroll offset.
			int w = image.getWidth() / 2;
			int h = image.getHeight();
			int x1 = focus ? w : 0;
			canvas.drawBitmap(image, new Rect(x1, 0, x1 + w, h), new Rect(x - wx, y - wy, x - wx + w, y - wy + h), null);
		}

		// マップ座標で場所の上か
		boolean checkPos(int xx, int yy) {
			// Disabled places and places whose image did not load can't be hit, and the hit box is
			// one frame wide.
			return enabled && image != null && x <= xx && xx < x + image.getWidth() / 2 && y <= yy && yy < y + image.getHeight();
		}

		void setFocused(boolean focus) {
			// Only a change of focus triggers a redraw, so repeated move events over the same
			// place don't cause extra wipes.
			if (this.focus != focus) redraw();
			this.focus = focus;
		}
	}
}
