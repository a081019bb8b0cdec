/*
 * Manages one image layer on screen, either a background or a CG slot picked by index. Persistent
 * state (file name, fill color, visibility, position, alpha, centering, priority) lives in
 * avg.localdata.image[index]. The Bitmap and its BitmapDrawable live only in this object. A layer
 * is filled either from storage through avg.tstorage or with a solid color, and reloadImage
 * rebuilds the bitmap from the stored state. render draws the layer when it is visible,
 * interpolating its position while a timed move started by setMove is running.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

public class TImage {
    /**
     * Slot indices into avg.localdata.image, passed to the constructor.
     */
    public static final int BGIndex = 0;
    public static final int CGIndex = 1;

    private Avg avg;
    private int index;

    private Bitmap image;
    private int x,y;
    private int color;
    /**
     * Wraps image for drawing and is rebuilt each time image is replaced.
     */
    private BitmapDrawable drawable;

    /**
     * Move state: stime and ttime are the start and end uptime in milliseconds, sx,sy the start
     * point and tx,ty the target.
     */
    private boolean move;
    private long stime;
    private long ttime;
    private int sx, sy;
    private int tx, ty;

    public TImage(Context context, int index) {
        // The context must be the Avg activity, because all slot state is reached through it.
        avg   = (Avg) context;
        this.index = index;
        initialize(this.index);
    }

    /**
     * Clears the bitmap and detaches the old drawable's callback, then resets the slot to no file,
     * hidden, origin and fully opaque alpha (255).
     */
    private void initialize(int index) {
        image = null;
        if (drawable != null) {
            drawable.setCallback(null);

            drawable = null;
        }

        y = 0;
        x = 0;

        avg.localdata.image[index].setFileName(null);
        avg.localdata.image[index].setVisible(false);
        avg.localdata.image[index].setXY(x,y);
        avg.localdata.image[index].setAlpha(255);

        move = false;
    }

    public void setVisible(boolean visible) {
        avg.localdata.image[index].setVisible(visible);
    }

    /**
     * Prefers the stored file name; a stored color of 0 means no layer, so nothing is built. After
     * a failed loadImage the stored color is -1, which as an ARGB int equals Color.WHITE, so a
     * reload yields the same white fill.
     */
    public void reloadImage() {
        String filename;
        int color;
        filename = avg.localdata.image[index].getFileName();
        if (filename != null) {
            loadImage(filename);
        } else {
            color = avg.localdata.image[index].getColor();
            if (color != 0) {
                loadImageColor(color);
            }
        }
    }

    /**
     * Returns true and makes the layer visible whether or not the file loaded; failure is recorded
     * only as color -1.
     */
    public boolean loadImage(String filename) {
        if (loadImageSub(filename)) {
            avg.localdata.image[index].setFileName(filename);
            avg.localdata.image[index].setColor(0);
        } else {
            avg.localdata.image[index].setFileName(null);
            avg.localdata.image[index].setColor(-1);
        }

        avg.localdata.image[index].setVisible(true);

        return true;
    }

    public boolean loadImageColor(int color) {
        avg.localdata.image[index].setFileName(null);
        avg.localdata.image[index].setColor(color);
        avg.localdata.image[index].setVisible(true);

        image = null;
        if (drawable != null) {
            drawable.setCallback(null);

            drawable = null;
        }

        // The fill bitmap covers the whole canvas size.
        image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
        image.eraseColor(color);
        drawable = new BitmapDrawable(image);

        return true;
    }

    public boolean loadImageSub(String filename) {
        boolean rc;

        image = null;
        if (drawable != null) {
            drawable.setCallback(null);

            drawable = null;
        }

        rc = true;
        // If storage returns no bitmap, a canvas-sized white bitmap stands in and the call reports
        // false.
        image = avg.tstorage.loadImage(filename);
        if (image == null) {
            image = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
            image.eraseColor(Color.WHITE);

            rc = false;
        }

        drawable = new BitmapDrawable(image);

        return rc;
    }

    public void destroyImage() {
        initialize(index);
    }

    public void render(Canvas c) {
        int lx;
        int topy;
        int rx;
        int by;
        int x;
        int y;

        // Reads visibility from the slot state, so setVisible takes effect on the next frame.
        if (avg.localdata.image[index].getVisible() == false) {
            return;
        }

        if (image == null) {
        }
        if (image != null) {
            x = 0;
            y = 0;
            if (move == true) {
                long ctime = SystemClock.uptimeMillis();

                if (ctime < ttime) {
                    // Linear interpolation with integer division. Example: sx=0, tx=100,
                    // stime=1000, ttime=1500, ctime=1250 gives 0+100*250/500 = 50.
                    x = (int) (sx + (tx - sx) * (ctime - stime) / (ttime - stime) + 0.5);
                    y = (int) (sy + (ty - sy) * (ctime - stime) / (ttime - stime) + 0.5);
                } else {
                    // The move ends once its time has passed, and the position falls back to the
                    // slot, which setMove already set to the target.
                    move = false;
                }
            }
            if (move == false) {
                x = avg.localdata.image[index].getX();
                y = avg.localdata.image[index].getY();
            }

            lx = x;
            topy = y;
            rx = x + image.getWidth();
            by = y + image.getHeight();

            // Centering shifts only horizontally, by half the bitmap width.
            if (avg.localdata.image[index].getCenter() == true) {
                lx -= image.getWidth() / 2;
                rx -= image.getWidth() / 2;
            }

            drawable.setBounds(lx, topy, rx, by);
            drawable.setAlpha(avg.localdata.image[index].getAlpha());

            drawable.draw(c);
        }
    }

    public void setXY(int x, int y) {
        avg.localdata.image[index].setXY(x,y);
    }

    public void setX(int x) {
        avg.localdata.image[index].setX(x);
    }

    public void setY(int y) {
        avg.localdata.image[index].setY(y);
    }

    public void addXY(int x, int y) {
        avg.localdata.image[index].addXY(x, y);
    }

    public void addX(int x) {
        avg.localdata.image[index].addX(x);
    }

    public void addY(int y) {
        avg.localdata.image[index].addY(y);
    }

    public int getX() {
        return avg.localdata.image[index].getX();
    }

    public int getY() {
        return avg.localdata.image[index].getY();
    }

    public void setCenter(boolean center) {
        avg.localdata.image[index].setCenter(center);
    }

    /**
     * Reads the loaded bitmap, so a load must come before this call.
     */
    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void setPriority(int priority) {
        avg.localdata.image[index].setPriority(priority);
    }

    public int getPriority() {
        return avg.localdata.image[index].getPriority();
    }

    /**
     * Writes the target into the slot at once, so saved state and the final frame both show the
     * end point while render animates toward it.
     */
    public void setMove(int x, int y, int time) {
        sx = getX();
        sy = getY();

        tx = x;
        ty = y;

        setXY(x, y);

        stime = SystemClock.uptimeMillis();
        ttime = stime + time;

        move = true;
    }

    public void stopMove() {
        move = false;
    }

    public boolean isMove() {
        return move;
    }
}
