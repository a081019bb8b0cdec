/*
 * Turns Android gesture callbacks and raw touch events into a status code, canvas-space points and
 * a key code that the caller polls. The gesture callbacks and onTouchEvent, which receives raw
 * MotionEvents separately, all write the same fields. The caller then reads them through the
 * getters and resets them with clear and clearKeyCode. Each gesture starts in onDown, which resets
 * the points and the long-press flag that later callbacks build on.
 */
package net.torrario.avg.mimisuma;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class TKey extends GestureDetector.SimpleOnGestureListener {
    /**
     * Values held in status; S_LongTap marks a release after a long press, and S_LongMove marks
     * movement that follows a long press.
     */
    public static final int S_None = 0;
    public static final int S_Down = 1;
    public static final int S_ShowPress = 2;
    public static final int S_LongPress = 3;
    public static final int S_SingleTap = 4;
    public static final int S_DoubleTap = 5;
    public static final int S_LongTap   = 6;
    public static final int S_Fling     = 7;
    public static final int S_Move      = 8;
    public static final int S_LongMove  = 9;

    private int status;
    /**
     * Largest pointer count onTouchEvent has seen since the last clear, so a multi-finger touch
     * stays visible to the caller after fingers lift.
     */
    private int maxcount;
    private TPoint downPoint;
    private TPoint currentPoint;
    private TPoint upPoint;
    /**
     * Set by onLongPress and reset only by onDown; while true, onTouchEvent treats release and
     * movement as long-press variants.
     */
    private boolean longPress;

    /**
     * Survives clear; only setKeyCode, clearKeyCode (which sets -1) or a gesture callback changes
     * it.
     */
    private int keycode;

    private TScreenStatus tScreenStatus;

    /**
     * Subtracts the surface offset and divides by magnification, truncating to int: x 250, left 50
     * and magnification 2 give 100; on Kindle the bar height is also removed from y.
     */
    private TPoint screenToCanvasPoint(float x, float y) {
		if (TCanvas.isKindle()) {
			return new TPoint((int)((x - tScreenStatus.left)/tScreenStatus.magnification),
                    (int)((y - tScreenStatus.top - tScreenStatus.barSize)/tScreenStatus.magnification));
		} else {
			return new TPoint((int)((x - tScreenStatus.left)/tScreenStatus.magnification),
                    (int)((y - tScreenStatus.top)/tScreenStatus.magnification));
		}
    }
	
    public TKey(TScreenStatus tScreenStatus) {
        this.tScreenStatus = tScreenStatus;
        maxcount = 0;
    }

    /**
     * After a long press, ACTION_UP yields S_LongTap with ENTER, and ACTION_MOVE yields S_LongMove
     * while still in the long-press chain or S_Move otherwise. Without a long press, ACTION_UP
     * yields S_SingleTap with DPAD_CENTER.
     */
    public void onTouchEvent(MotionEvent event) {
        int count;
        count = event.getPointerCount();
        if (maxcount < count) {
            maxcount = count;
        }

        if (longPress) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                upPoint = screenToCanvasPoint(event.getX(), event.getY());
                status = S_LongTap;
                keycode = KeyEvent.KEYCODE_ENTER;
            } else
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                currentPoint = screenToCanvasPoint(event.getX(), event.getY());
                if (status == S_LongPress || status == S_LongMove) {
                    status = S_LongMove;
                } else {
                    status = S_Move;
                }
            }
        } else {
            // Skipped after a fling so the direction key chosen by onFling is kept; any other
            // status, including S_Move from a scroll, is replaced.
            if (event.getAction() == MotionEvent.ACTION_UP && status != S_Fling) {
                upPoint = screenToCanvasPoint(event.getX(), event.getY());
                status = S_SingleTap;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
            }

        }
    }

    /**
     * Both down and current points start at the touch position, and upPoint is cleared so no stale
     * release point carries over.
     */
    public boolean onDown(MotionEvent event) {
        downPoint = screenToCanvasPoint(event.getX(), event.getY());
        currentPoint = screenToCanvasPoint(event.getX(), event.getY());
        upPoint = null;

        longPress = false;

        status = S_Down;
        return super.onDown(event);
    }

    public void onShowPress(MotionEvent event) {
        status = S_ShowPress;
        super.onShowPress(event);
    }

    public boolean onSingleTapUp(MotionEvent event) {
        upPoint = screenToCanvasPoint(event.getX(), event.getY());
        // Only a press that reached show-press becomes S_SingleTap here, but the key code is set
        // to DPAD_CENTER either way.
        if (status == S_ShowPress) {
            status = S_SingleTap;
        }
        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        return super.onSingleTapUp(event);
    }

    public boolean onSingleTapConfirmed(MotionEvent event) {
        return super.onSingleTapConfirmed(event);
    }

    public void onLongPress(MotionEvent event) {
        // Records the press position as upPoint and sets longPress so later raw events are read as
        // long-press movement or release.
        upPoint = screenToCanvasPoint(event.getX(), event.getY());
        longPress = true;

        status = S_LongPress;
        super.onLongPress(event);
    }

    public boolean onDoubleTap(MotionEvent event) {
        return super.onDoubleTap(event);
    }

    public boolean onDoubleTapEvent(MotionEvent event) {
        // Receives the down, move and up events of the second tap; only its release records the
        // point and status.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            upPoint = screenToCanvasPoint(event.getX(), event.getY());
            status = S_DoubleTap;
            keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        }
        return super.onDoubleTapEvent(event);
    }

    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        currentPoint = screenToCanvasPoint(event2.getX(), event2.getY());

        status = S_Move;
        return super.onScroll(event1, event2, distanceX, distanceY);
    }

    /**
     * The axis with larger absolute travel wins, and ties go to the vertical branch. Travel over
     * 32 × magnification pixels picks a direction from the velocity sign; shorter travel counts as
     * a tap at event2. Example: magnification 1.5, dx 60, dy 20: 60 > 48 and velocityX < 0 give
     * DPAD_LEFT.
     */
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        status = S_Fling;

        float startx = event1.getX();
        float starty = event1.getY();
        float endx = event2.getX();
        float endy = event2.getY();

        float x,y;
        if (endx >= startx)
            x = endx - startx;
        else
            x = startx - endx;
        if (endy >= starty)
            y = endy - starty;
        else
            y = starty - endy;

        if (x > y) {
            if (x > 32*tScreenStatus.magnification) {
                if (velocityX < 0)
                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                else
                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
            }
            else {
                status = S_Down;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                upPoint = screenToCanvasPoint(event2.getX(), event2.getY());
            }
        }
        else {
            if (y > 32*tScreenStatus.magnification) {
                if (velocityY < 0)
                    keycode = KeyEvent.KEYCODE_DPAD_UP;
                else
                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
            }
            else {
                status = S_Down;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                upPoint = screenToCanvasPoint(event2.getX(), event2.getY());
            }
        }


        return super.onFling(event1, event2, velocityX, velocityY);
    }

    /**
     * Resets status, the points and maxcount, but leaves keycode and longPress as they are.
     */
    public void clear() {
        status = S_None;
        downPoint = null;
        currentPoint = null;
        upPoint = null;
        maxcount = 0;
    }

    public int getStatus() {
        return status;
    }


    public TPoint getDownPoint() {
        return downPoint;
    }

    public TPoint getCurrentPoint() {
        return currentPoint;
    }

    public TPoint getUpPoint() {
        return upPoint;
    }

    public int getMaxCount() {
        return maxcount;
    }

    public void setKeyCode(int keycode) {
        this.keycode = keycode;
    }

    /**
     * -1 means no key pending.
     */
    public void clearKeyCode() {
        keycode = -1;
    }

    public int getKeyCode() {
        return keycode;
    }
}
