/*
 * Runs the message phase of a script-driven scene: TMessage moves the Avg activity between
 * PMessageTick (text appearing) and PMessageWait (waiting to continue), and its inner Message
 * window draws the text. While the activity is in PMessageTick it calls tickMessage each frame;
 * once in PMessageWait it calls tickMessageWait, which hands control back to the script through
 * setInitScriptTick. Message reads its layout from the xml_meswin resource and draws characters
 * into an off-screen text bitmap. render() composes the frame, text, name plate and key-wait icon
 * into a base bitmap shown by an ImageView, and renderMessageView copies that view onto a game
 * canvas.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Per-frame controller for the message phases; it shares its pacing state with the activity
 * through the phase it sets.
 */
public class TMessage {

    public Message meswin;
	private Context context;
	private Avg activity;
    private GlobalData globaldata;
    private TScreenStatus tScreenStatus;

	/**
	 * Frames left before the next character is drawn; reset from the message speed setting.
	 */
	private int messageWaitCounter;
	/**
	 * When false, tickMessageWait continues at once without a key press.
	 */
	private boolean messageWait;
	/**
	 * Time in milliseconds when the wait phase began; auto mode measures its delay from here.
	 */
	private long autoTimer;

	TMessage(Context context, TScreenStatus tScreenStatus) {
		this.context = context;
		activity = (Avg) context;
        this.globaldata = activity.globaldata;
        // Must be assigned before the Message is built, because the Message constructor and
        // setMode read tScreenStatus for the canvas size.
        this.tScreenStatus = tScreenStatus;
		meswin = new Message(context);
	}

	/**
	 * メッセージ表示
	 * @param messageWait
	 */
	public void startMessage(boolean messageWait) {
		this.messageWait = messageWait;
		// Speed 0 waits 2 frames per step, speed 1 waits 1, and speed 2 gives 0, which is handled
		// below as instant display.
		messageWaitCounter = (2 - globaldata.environment.getMessageSpeed());

		// Skip mode or the top speed draws the whole message in one go and goes straight to the
		// wait phase.
		if (activity.isSkip() || globaldata.environment.getMessageSpeed() == 2) {
			meswin.setVisible(true);
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(TStatus.PMessageWait);
		} else
			activity.setPhase(TStatus.PMessageTick);
	}

	/**
	 * Continues typing after an interruption with a fresh per-character delay, without resetting
	 * the text.
	 */
	public void restartMessage() {
		messageWaitCounter = (2 - globaldata.environment.getMessageSpeed());
		activity.setPhase(TStatus.PMessageTick);
	}

	/**
	 * The centre key or skip mode completes the message at once; otherwise one character is drawn
	 * each time the counter runs out.
	 */
	public void tickMessage(TKey key) {
		if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER  || activity.isSkip()) {
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				// The key is consumed so the same press does not also dismiss the message in the
				// wait phase.
				key.clear();
				key.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(TStatus.PMessageWait);
		} else {
			// putChar returns -1 once nothing is left to draw, which ends typing and starts the
			// wait phase.
			if (--messageWaitCounter <= 0) {
				int wait;
				wait = meswin.tick();
				if (wait == -1) {
					autoTimer = System.currentTimeMillis();
					activity.setPhase(TStatus.PMessageWait);
				}
				// Each character's own wait stretches the delay: wait 2 at speed 0 gives (2+1)*2 =
				// 6 frames; at -1 the result is 0.
				messageWaitCounter = (wait + 1)	* (2 - globaldata.environment.getMessageSpeed());
			}
		}
	}

	public void tickMessageWait(TKey key) {
        if (activity.isAuto()) {
            // auto mode: advance once the delay has passed and no voice is playing
            if (autoTimer + (2 - globaldata.environment.getAutoSpeed()) * 1000 < System.currentTimeMillis()) {
                if (!((Avg) context).tmediaplayer.isPlayingVoice()) {
                    ((Avg) context).localdata.script.setVoice(null);
                    activity.setInitScriptTick();
                }
            }
        }

		// Any of these ends the wait: a centre key press, skip mode, or a message that was started
		// without waiting.
		if ((key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity
				.isSkip()) || !messageWait) {
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				key.clear();
				key.clearKeyCode();
			}
            // A voice still playing is stopped so it does not run on into the next line of the
            // script.
            if (activity.tmediaplayer.isPlayingVoice()) {
                activity.tmediaplayer.stopVoice(false);
            }
			meswin.setKeyWait(false);
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();
			// In skip mode nowait is raised on the activity as well.
			if (((Avg) context).isSkip()) {
                ((Avg) context).nowait = true;
			}
		}
	}

	/**
	 * Hides the window if it is showing; the matching tick shows it again on its first call,
	 * whatever the frame count.
	 */
	public void startMessageWindowOff() {
		if (meswin.getVisible()) {
			meswin.setVisible(false);
		}
	}

	public void tickMessageWindowOff(int framecount) {
		meswin.setVisible(true);
	}
	
	/**
	 * Copies the visible message view onto the given canvas, scaled to fill it.
	 */
	public void renderMessageView(Canvas canvas) {
		if (meswin.getVisible()) {
			// Turning the cache off and on again makes getDrawingCache capture the current bitmap
			// rather than an earlier copy; a null cache skips the frame.
			meswin.imageView.setDrawingCacheEnabled(false);
			meswin.imageView.setDrawingCacheEnabled(true);
			Bitmap bitmap = meswin.imageView.getDrawingCache();
			if (bitmap != null) {
                // The source rectangle is the part of the view that the screen status marks as the
                // visible surface, stretched onto the whole destination canvas.
                int srcLeft = ((Avg) context).tScreenStatus.left;
                int srcTop = ((Avg) context).tScreenStatus.top;
                int srcRight = ((Avg) context).tScreenStatus.left + ((Avg) context).tScreenStatus.surfaceWidth;
                int srcBottom = ((Avg) context).tScreenStatus.top + ((Avg) context).tScreenStatus.surfaceHeight;
				Rect src = new Rect(srcLeft, srcTop, srcRight, srcBottom);
				int dstWidth = canvas.getWidth();
				int dstHeight = canvas.getHeight();
				Rect dst = new Rect(0, 0, dstWidth, dstHeight);
				canvas.drawBitmap(bitmap, src, dst, null);
			}
		}
	}

	/**
	 * The message window: layout values from XML, off-screen bitmaps for text and name, and the
	 * pen position fx/fy that each drawn character moves forward.
	 */
	class Message {

		public static final int ModeWindow = 0;
        public static final int ModeNovel = 1;

		private int mode;
		private boolean visible;

		private int windowx, windowy;
		private int windowwidth, windowheight;
        private int namewidth;
		private int messagex, messagey;
		/**
		 * Pen position after the last drawn character; novel mode places the key-wait icon beside
		 * it.
		 */
		private int lastfx, lastfy;
		private int messagewidth;
		private int winMessagex, winMessagey;
		private int winMessageLength;
		private int novelMessagex, novelMessagey;
		private int novelMessageLength;
		private int messageLength;
		private int winLineCount;
		private int fx, fy;

        private boolean keywait;
        /**
         * Animation counter for the key-wait icon, kept in 0..31.
         */
        private int keywaitcount;
        private int waitx, waity;

		private boolean messagefinish;
		/**
		 * Number of characters drawn by the one-at-a-time putChar, used by reputChar.
		 */
		private int fcnt;
		private TString string;
        private ImageView imageView;
        private Canvas canvasBase;
        private Avg avg;

        private int nameOffsetX;
        private int nameOffsetY;
        private int nameOffsetStringX;
        private int nameOffsetStringY;

        private Bitmap imageBase;
        private Canvas stringcanvas;
        private Bitmap stringimage;
        private Canvas namecanvas;
        private Bitmap nameimage;

		private Bitmap frameimage;
		private Bitmap nameimagel;
		private Bitmap nameimager;
		private Bitmap nameimagec;
		private Bitmap keywaitimage;

		private int fontSize = 24;
		private int fontPitchX = 24;
		private int fontPitchY = 26;

		/**
		 * Tags missing from the XML keep the field defaults (font 24, pitch 24x26, others 0);
		 * unknown tags are ignored.
		 */
		public Message(Context context) {
            avg = ((Avg) context);

            // read layout settings from xml_meswin
            XmlResourceParser xpp = context.getResources().getXml(R.xml.xml_meswin);
            try {
                int eventType;
                eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName;
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = xpp.getName();
                        if (tagName.equals("FontSize")){
                            // nextText moves the parser to the tag's end, so the following next()
                            // goes on to the next element.
                            fontSize = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("WinOffsetX")){
                            winMessagex = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("WinOffsetY")){
                            winMessagey = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("NovelOffsetX")){
                            novelMessagex = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("NovelOffsetY")){
                            novelMessagey = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("PitchX")){
                            fontPitchX = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("PitchY")){
                            fontPitchY = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("WinLength")){
                            winMessageLength = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("WinLineCount")){
                            winLineCount = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("NovelLength")){
                            novelMessageLength = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("NameOffsetX")){
                            nameOffsetX = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("NameOffsetY")){
                            nameOffsetY = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("NameOffsetStringX")){
                            nameOffsetStringX = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("NameOffsetStringY")){
                            nameOffsetStringY = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("WaitX")){
                            waitx = Integer.parseInt(xpp.nextText());
                        } else if (tagName.equals("WaitY")){
                            waity = Integer.parseInt(xpp.nextText());
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (IOException e) {
            } catch (XmlPullParserException e) {
            } finally {
                xpp.close();
            }

            // An impossible mode makes setMode see a change, so the window-mode bitmaps are loaded
            // at start.
            mode = -1;
			setMode(ModeWindow);

            imageView = new ImageView(avg);
			avg.addContentView(imageView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
            // The base bitmap covers the whole canvas; render clears and redraws it, and the
            // ImageView shows it.
            imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(imageBase);
            imageView.setImageBitmap(imageBase);

			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(fontSize);
			textPaint.setColor(0xffffffff);
			textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
			fontMetrics = textPaint.getFontMetrics();

			BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
			bitmapoptions.inScaled = false;
			bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			keywaitimage = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.keywait, bitmapoptions);
			visible = false;
			imageView.setVisibility(View.INVISIBLE);
            namewidth = 0;
		}

	    private Paint.FontMetrics fontMetrics;
	    private Paint textPaint;

		/**
		 * @param visible true: show, false: hide
		 */
		public void setVisible(boolean visible) {
			// Only a change from shown to hidden asks the game canvas to redraw, so the area under
			// the window is painted again.
			if (this.visible != visible && !visible) {
				((Avg) (TMessage.this.context)).tcanvas.setRenewFlag();
			}
			this.visible = visible;
			imageView.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
		}

		/**
		 * The window is drawn and left visible in both directions; the wipe handed to tcanvas, 3
		 * when showing and 4 when hiding, carries the direction.
		 */
		public void fadeVisible(boolean visible){
			if (this.visible != visible) {
				avg.tcanvas.setWipe(visible ? 3 : 4, null, 0L);
				render();
				avg.tcanvas.setRenewFlag();
				this.visible = true;
				imageView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * @return true: shown
		 */
		public boolean getVisible() {
			return visible;
		}

		/**
		 * messagefinish is always cleared, but the bitmaps are rebuilt only when the mode really
		 * changes.
		 */
		public void setMode(int mode){
			messagefinish = false;

			if (this.mode != mode) {
				this.mode = mode;		// MessageWindow = (0) Novel=(1)
				((Avg) (TMessage.this.context)).localdata.script.setMessageMode(mode);

                // During construction the view does not exist yet, so the alpha reset is skipped.
                if (imageView!=null) {
                    imageView.setAlpha(255);
                }

                if (mode == ModeWindow) {
					fx = messagex = winMessagex;
					fy = messagey = winMessagey;
					messageLength = winMessageLength;

					BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
					bitmapoptions.inScaled = false;
					bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					frameimage = BitmapFactory.decodeResource(TMessage.this.context.getResources(),
							R.drawable.meswin, bitmapoptions);

					nameimagel = BitmapFactory.decodeResource(TMessage.this.context.getResources(),
							R.drawable.meswinnamel, bitmapoptions);

					nameimager = BitmapFactory.decodeResource(TMessage.this.context.getResources(),
							R.drawable.meswinnamer, bitmapoptions);

					nameimagec = BitmapFactory.decodeResource(TMessage.this.context.getResources(),
							R.drawable.meswinnamec, bitmapoptions);

					windowwidth = frameimage.getWidth();
					windowheight = frameimage.getHeight();

					// window centered horizontally at the bottom of the canvas
					windowx = (tScreenStatus.canvasWidth - windowwidth) / 2;
					// For example, an 800 px canvas and a 700 px frame give windowx 50, and the
					// frame sits flush with the bottom edge.
					windowy = tScreenStatus.canvasHeight - windowheight;

					// Line width in pixels used for wrapping: 20 characters at pitch 24 allow 480
					// px.
					messagewidth = fontPitchX * messageLength;

					stringimage = Bitmap.createBitmap(windowwidth,
							windowheight, Bitmap.Config.ARGB_8888);
					stringimage.eraseColor(0);
					stringcanvas = new Canvas(stringimage);

					nameimage = Bitmap.createBitmap(windowwidth,
							nameimagec.getHeight(), Bitmap.Config.ARGB_8888);
					nameimage.eraseColor(0);
					namecanvas = new Canvas(nameimage);

				} else if (mode == ModeNovel) {
					fx = messagex = novelMessagex;
					fy = messagey = novelMessagey;
					messageLength = novelMessageLength;

					// translucent full-screen backdrop
					frameimage = Bitmap.createBitmap(tScreenStatus.canvasWidth,
							tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
					frameimage.eraseColor(0xC0000000);

					// Novel mode has no name plate; render draws it only in window mode, so these
					// nulls are never drawn.
					nameimagel = null;
					nameimager = null;
					nameimagec = null;

					windowwidth = frameimage.getWidth();
					windowheight = frameimage.getHeight();

					windowx = 0;
					windowy = 0;

					messagewidth = fontPitchX * messageLength;

					stringimage = Bitmap.createBitmap(windowwidth,
							windowheight, Bitmap.Config.ARGB_8888);
					stringimage.eraseColor(0);
					stringcanvas = new Canvas(stringimage);

					nameimage = null;
					namecanvas = null;
				}
			}
		}

		public int getMode(){
			return mode;
		}

        public void render(){
			render(0, 0);
		}

        /**
         * vx and vy shift every element by the same offset; a hidden window still clears the base
         * bitmap, leaving it empty.
         */
        public void render(int vx, int vy) {
            Canvas g = canvasBase;
            imageBase.eraseColor(0);

            if (!visible){
			    return;
			}

			TF.drawBitmap(g, frameimage, windowx+vx, windowy+vy);
			TF.drawBitmap(g, stringimage, windowx+vx, windowy+vy);
            // name plate: left edge, stretched center, name text, right edge
            if ( mode == ModeWindow && namewidth > 0){
                int _x = windowx+nameOffsetX+vx;
                // The name plate sits above the window top by the plate's height, adjusted by the
                // XML offsets.
                int _y = windowy-nameimagel.getHeight()+nameOffsetY+vy;
                TF.drawBitmap(g, nameimagel, _x, _y);
                _x += nameimagel.getWidth();
                // The centre piece is stretched to the name's width, so the plate fits names of
                // any length between the fixed caps.
                Rect src = new Rect(0, 0, nameimagec.getWidth(), nameimagec.getHeight());
                Rect dst = new Rect(_x, _y, _x+namewidth, _y+nameimagec.getHeight());
                g.drawBitmap(nameimagec, src, dst, null);
                TF.drawBitmap(g, nameimage, _x + nameOffsetStringX, _y + nameOffsetStringY);
                _x += namewidth;
                TF.drawBitmap(g, nameimager, _x, _y);
            }

			// key wait icon: 16 animation frames, each shown for 2 ticks
			if (messagefinish && keywait) {
				// The icon strip holds 16 frames side by side; keywaitcount 7 gives frame 3, read
				// from x = 3*kw.
				int kw = keywaitimage.getWidth() / 16;
				int mh = keywaitimage.getHeight();
				int mx = vx;
				int my = vy;
				int frame = keywaitcount >> 1;
				if (mode == Message.ModeWindow) {
					mx = windowx + windowwidth - kw - waitx + vx;
					my = windowy + windowheight - mh - waity + vy;
				} else if (mode == Message.ModeNovel) {
					mx = lastfx + 8 + vx;
					// Novel mode puts the icon 8 px after the last character, its bottom aligned
					// with the bottom of that text line.
					my = fontSize + lastfy - keywaitimage.getHeight() + vy;
				}
                Rect src = new Rect(frame * kw, 0, frame * kw + kw, mh);
                Rect dst = new Rect(mx, my, mx + kw, my + mh);
                g.drawBitmap(keywaitimage, src, dst, null);

				// Masking with 31 wraps the counter, so the frame index stays within 0..15.
				keywaitcount = (++keywaitcount) & 31;

                ((Avg) (TMessage.this.context)).tcanvas.invalidate();
                this.imageView.invalidate();
			}
		}

		public void setAlpha(int alpha) {
            imageView.setAlpha(alpha);
		}

		/**
		 * A -1 from putChar marks the message as finished, which enables the key-wait icon in
		 * render.
		 */
		public int tick() {
			int wait = putChar();
			if (wait == -1){
				messagefinish = true;
			}
			return wait;
		}
		
		/**
		 * @param s
		 */
		public void setString(String s) {
            // Window mode starts each message on a clean bitmap, while novel mode keeps earlier
            // text and the pen where it stopped.
            string = new TString(s, fontSize, textPaint);
			fcnt = 0;
			messagefinish = false;
			keywaitcount = 0;

			setVisible(true);

			if (mode == ModeWindow) {
				fx = messagex;
				fy = messagey;

				stringimage.eraseColor(0);

                // The name is drawn once into its own bitmap here, and render only copies it.
                namewidth = string.getNameWidth(true);
				nameimage.eraseColor(0);
				drawChars(namecanvas, string.getName(), 0, 0, 0xffffffff);
			} else if (mode == ModeNovel) {
                string.setDefaultStringIndex();
			}
		}

		public void setCR() {
			fx = messagex;
			fy += fontPitchY;
		}

		public void setKeyWait(boolean keywait) {
			this.keywait = keywait;
		}

		/**
		 * Shows the key-wait icon at once without drawing any more text.
		 */
		public void setKeyWait2() {
			messagefinish = true;
			keywait = true;
		}
		
		public void clearString() {
			string = null;
			fx = messagex;
			fy = messagey;
			stringimage.eraseColor(0);
            ((Avg) (TMessage.this.context)).tcanvas.invalidate();
            this.imageView.invalidate();
		}

		/**
		 * Draws the next character; name characters are drawn together.
		 * @return wait of the drawn character, or -1 when the message is done
		 */
		public int putChar() {
			// Returns the wait of the last character drawn, -1 if none was drawn, or stops early
			// at the end of the string or at a NUL character.
			if (string == null){
				return -1;
			}

			int retval = -1;

			while (true) {
	            TCharacter c;
	            c = string.getCharacter(textPaint);
				// Line breaks are used up here without drawing, so they never count as a step of
				// their own.
				while (c!=null && c.character == '\n') {
					fx = messagex;
					fy += fontPitchY;
	                c = string.getCharacter(textPaint);
				}

				if (c == null || c.character == 0){
					return retval;
				}

				// wrap to the next line
				if (fx + c.pitch > messagex + messagewidth){
					fx = messagex;
					fy += fontPitchY;
				}

				drawChar(stringcanvas, c.character, fx, fy, c.color);
				((Avg) (TMessage.this.context)).tcanvas.invalidate();
	            this.imageView.invalidate();

				retval = c.wait;
				// Adds the glyph's pitch plus the XML spacing beyond the font size; pitch 24 with
				// 24/24 settings moves 24 px.
				fx += (c.pitch + (fontPitchX - fontSize) );
				lastfx = fx;
				lastfy = fy;
				fcnt++;

	            // Name characters keep the loop going, so a whole name appears in a single tick.
	            if (!c.isName) {
					return retval;
				}
			}
		}

		/**
		 * Draws up to count characters at once.
		 */
		public void putChar(int count) {
			if (string == null){
				return;
			}
			if (count <= 0){
				return;
			}

            TCharacter c;
			int cnt = 0;
			while ((c = string.getCharacter(textPaint)) != null) {
				if (c.character == '\n') {
					fx = messagex;
					fy += fontPitchY;
					continue;
				}

				if (fx + c.pitch > messagex + messagewidth){
					fx = messagex;
					fy += fontPitchY;
				}

				drawChar(stringcanvas, c.character, fx, fy, c.color);
				((Avg) (TMessage.this.context)).tcanvas.invalidate();
                this.imageView.invalidate();

				fx += (c.pitch + (fontPitchX - fontSize));
				lastfx = fx;
				lastfy = fy;
				
				if (++cnt >= count){
					break;
				}
			}
		}

		/**
		 * Draws as many characters as the one-at-a-time putChar has counted, starting at the
		 * string's current position and the current pen.
		 */
		public void reputChar() {
			putChar(fcnt);
		}

		/**
		 * Draws the rest of the message immediately.
		 */
		public void flashChar() {
			// With Integer.MAX_VALUE the loop ends only when the string runs out; ++cnt reaches
			// the limit before it could overflow.
			fcnt = Integer.MAX_VALUE;
			putChar(fcnt);
			messagefinish = true;
		}

		public int drawChars(Canvas g, String s, int x, int y, int defcolor) {
			return drawChars(g, s, x, y, defcolor, 0);
		}

		/**
		 * Draws a string with no wrapping; the last colour met is returned so the caller can
		 * continue in that colour.
		 */
		public int drawChars(Canvas g, String s, int x, int y, int defcolor,
				int style) {
			TString string = new TString(s, defcolor, fontSize, textPaint);

			int bx = x;
			TCharacter c;
			while ((c = string.getCharacter(textPaint))!= null ) {
				if (c.character == '\n') {
					x = bx;
					y += fontPitchY;
					continue;
				}
				if (c.color != defcolor) {
					defcolor = c.color;
				}
				drawChar(g, c.character, x, y, c.color, style);
				x += c.pitch + (fontPitchX - fontSize);
			}

			return defcolor;
		}

		public int centeringChars(Canvas g, String s, int x, int y,
				int color) {
			return centeringChars(g, s, x, y, color, 0);
		}
		
		/**
		 * Starts half the summed pitch to the left of x: 5 characters of pitch 24 give 120, so
		 * drawing starts at x-60.
		 */
		public int centeringChars(Canvas g, String s, int x, int y,
				int color, int style) {
			int length = 0;
            TCharacter c;
			TString string = new TString(s, fontSize, textPaint);
			while ((c = string.getCharacter(textPaint))!= null) {
				length += c.pitch;
			}

			return drawChars(g, s, x - length / 2, y, color, style);
		}
		
		public void drawChar(Canvas g, char c, int x, int y, int color) {
			drawChar(g, c, x, y, color, 0);
		}

		public void drawChar(Canvas g, char c, int x, int y, int color,
				int style) {
			char[] cs = { c };

			// y is the top of the text cell; fontMetrics.top is negative, so y 100 with top -22.3
			// gives a baseline of 122.
			int yy = (int) (y - fontMetrics.top);
			
			// The isKindle branch moves the baseline down by the font's bottom metric, rounded,
			// for example 122 + 5.2 + 0.5 to 127.
			if(TCanvas.isKindle()) {
				yy = (int) (yy + (fontMetrics.bottom + 0.5f));//Kindle
			}
			textPaint.setColor(color);
			g.drawText(cs, 0, 1, x, yy, textPaint);
		}
		
		public int getWindowLineCount() {
			return winLineCount;
		}
	}

}
