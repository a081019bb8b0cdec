/*
 * Composites a scene of seven image layers and overlay text into an off-screen back buffer
 * (imageBack), copies it into a front buffer (imageFore), and draws that front buffer scaled into
 * the screen's surface rectangle. tick() is the per-frame driver: it advances the active wipe's
 * counter and then rebuilds imageBack when renewFlag is set or a layer is moving. It then steps
 * the current transition, which brings imageBack into imageFore all at once, in strips or bands,
 * or through the WipeView overlay that fades or dissolves a snapshot of the old frame.
 * setWipe/setWipe2 arm a transition for the following ticks. initialize(tss) must run before
 * tick() or any layer call, and initializeIconView() must run before setIconMode().
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TCanvasGamma extends View {

	/**
	 * Frames in a fade; alpha moves 31 per frame, so after 8 frames it reaches 255-31*8 = 7 before
	 * the overlay is hidden.
	 */
	private static final int WipeFadeCountMax=8;
	/**
	 * Strip sizes in canvas pixels for the sliding, in/out, shutter and blind wipes; each frame
	 * copies or blacks out bands of this height or width.
	 */
	private static final int WipeTBPitch=8;
	private static final int WipeLRPitch=8;
	private static final int WipeHinoutPitch=8;
	private static final int WipeVinoutPitch=8;
	private static final int WipeHShutterPitch=32;
	private static final int WipeVShutterPitch=32;
	private static final int WipeFlashCountMax=1;
	private static final int WipeShakeCountMax=17;
	private static final int WipeShake2CountMax=33;
	private static final int WipeHBlindPitch=16;
	private static final int WipeVBlindPitch=16;
	/**
	 * Background priority is larger than any CG priority, so the ascending sort in drawBackBuffer
	 * always places the background last.
	 */
	private static final int BGPriority=Integer.MAX_VALUE;
	
	/**
	 * Thumbnail height before magnification is applied; the width follows the surface aspect
	 * ratio.
	 */
	private static final int ThumbnailHeight=72;
	
	/**
	 * Seven layers: index TImage.BGIndex is the background, and CG slot id (0..5) is
	 * TImage.CGIndex+id.
	 */
	private TImage layer[];
	private IconView iconView;
	private WipeView wipeView;
	private int scrollPitch;
	/**
	 * imageFore is what onDraw shows; imageBack holds the freshly composed frame, and the wipes
	 * copy from back to fore.
	 */
	private Bitmap imageFore, imageBack;
	private Canvas canvasFore, canvasBack;
	private TScreenStatus tss;
	/**
	 * When true, the next tick recomposes imageBack; it is cleared right after each recompose.
	 */
	private boolean renewFlag;
	/**
	 * Frame counts for the strip wipes, derived from the canvas size in initialize().
	 */
	private int WipeTBCountMax, WipeLRCountMax, WipeHinoutCountMax, WipeVinoutCountMax;
	private int WipeHShutterCountMax, WipeVShutterCountMax;
	/**
	 * Unscaled ARGB_8888 decode options set in initialize(); WipeView.setMask uses them so mask
	 * pixels map one-to-one onto canvas pixels.
	 */
	public BitmapFactory.Options bitmapoptions;
	private Avg avg;
	private WipeStatus wipe = new WipeStatus();
	/**
	 * Text entries drawn over the background on every recompose until they are cleared.
	 */
	private List<StringArray> stringarray;
	/**
	 * Message lines drawn at a fixed place; addStringArrayMes keeps at most six.
	 */
	private List<String> stringarraymes;
	
	/**
	 * One text entry: size is the Paint text size, (x,y) the baseline origin in canvas pixels, and
	 * c the ARGB color.
	 */
	private class StringArray {
		String string;
		int size;
		int x;
		int y;
		int c;
		StringArray(String string, int size, int x, int y, int c) {
			this.string=string;
			this.size=size;
			this.x=x;
			this.y=y;
			this.c=c;
		}
	}
	
	/**
	 * Casts the context to Avg, so it must be that activity. setContentView puts this view at the
	 * bottom, and the views added later with addContentView sit above it. Buffers stay null until
	 * initialize(), and onDraw checks for that.
	 */
	public TCanvasGamma(Context context) {
		super(context);
		avg = (Avg) context;
		avg.setContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		stringarray = new ArrayList<StringArray>();
		stringarraymes = new ArrayList<String>();
	}
	
	/**
	 * Overlay that draws the skip or auto icon at the bottom-right of the surface rectangle. Its
	 * images are loaded once, in the constructor.
	 */
	private class IconView extends View {
		private Bitmap imageAuto, imageSkip;
		private int mode;
		private Avg avg;
		
		public IconView(Context context) {
			super(context);
			avg = (Avg) context;
			avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			imageAuto = avg.tstorage.loadImage("icon_auto");
			imageSkip = avg.tstorage.loadImage("icon_skip");
			mode = 0;
			setVisibility(INVISIBLE);
		}
		
		// 0:非表示 1:スキップ 2:オート
		private void setMode(int mode) {
			// Any mode other than 0 makes the view visible, but onDraw only draws for 1 and 2.
			this.mode = mode;
			if (mode == 0) {
				setVisibility(INVISIBLE);
			} else {
				setVisibility(VISIBLE);
			}
			invalidate();
		}
	
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			Bitmap bitmap = null;
			BitmapDrawable bitmapDrawable = null;
			if (mode == 1) {
				bitmap = imageSkip;
				bitmapDrawable = new BitmapDrawable(bitmap);
			} else if (mode == 2) {
				bitmap = imageAuto;
				bitmapDrawable = new BitmapDrawable(bitmap);
			}
			
			if (bitmapDrawable != null) {
				bitmapDrawable.setAntiAlias(true);
				
				// The icon is scaled by magnification and anchored at the surface's bottom-right
				// corner. For example, with left 0, surfaceWidth 800, a 64-px icon and
				// magnification 1.5, w = 96 and l = 800-96 = 704.
				int w = (int) (bitmap.getWidth() * avg.tScreenStatus.magnification);
				int h = (int) (bitmap.getHeight() * avg.tScreenStatus.magnification);
				int l = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - (int) (bitmap.getWidth() * avg.tScreenStatus.magnification);
				int t = avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight - (int) (bitmap.getHeight() * avg.tScreenStatus.magnification);
				bitmapDrawable.setBounds(l, t, l + w, t + h);
				bitmapDrawable.draw(canvas);
			}
		}
	}

	/**
	 * mode 0 means no transition. setWipe2 sets counter to -1 and tick increments it first, so the
	 * first frame of a wipe sees 0. timerStart and time are in uptime milliseconds and are used
	 * only by mode 28.
	 */
	private class WipeStatus {
		int mode;
		int counter;
		int[] oldpixels,backpixels;
		long timerStart;
		long time;
	}
	
	/**
	 * Full-screen overlay that holds a snapshot of the outgoing frame above the main view. It
	 * either fades as a whole (mode 2, through alpha) or dissolves pixel by pixel against a
	 * grayscale mask (modes 27/28), uncovering the new imageFore underneath.
	 */
	private class WipeView extends View {
		private int[] pixelsImage;
		private short[] pixelsMask;
		private int alpha;
		private Bitmap image;
		private Canvas canvas;
		private Paint paint;
		private Avg avg;

		public WipeView(Context context) {
			super(context);
			avg = (Avg) context;
			avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			
			paint = new Paint();
			paint.setColor(0x00000000);
			// The snapshot bitmap is sized from tss, so this view can only be built after
			// initialize() has stored tss.
			image = Bitmap.createBitmap(tss.canvasWidth, tss.canvasHeight,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(image);
			setVisibility(INVISIBLE);
		}
		
		private void setAlpha(int alpha) {
			this.alpha = alpha;
		}
		
		/**
		 * Draws the given bitmap at the origin over the existing snapshot using the default paint.
		 */
		private void setImage(Bitmap image) {
			canvas.drawBitmap(image,0,0,null);
		}
	
		/**
		 * Copies the snapshot into a packed ARGB array with row stride canvasWidth; renderMask
		 * edits this array and writes it back.
		 */
		private void makePixels() {
			pixelsImage=new int[tss.canvasWidth*tss.canvasHeight];
			image.getPixels(pixelsImage,0,tss.canvasWidth,0,0,tss.canvasWidth,tss.canvasHeight);
		}
	
		/**
		 * Releases the pixel array once a mask wipe finishes; renderMask must not run again until
		 * makePixels has been called.
		 */
		private void clearPixels() {
			pixelsImage=null;
			setBackgroundDrawable(null);
		}
	
		/**
		 * Loads the named drawable without scaling and keeps the low 8 bits of each pixel as its
		 * threshold (0..255). The mask is expected to match the canvas size. A larger one makes
		 * getPixels reject the stride, and a smaller one leaves trailing entries at 0, which
		 * dissolve first.
		 */
		private void setMask(String maskname) {
			Bitmap bmp=BitmapFactory.decodeResource(avg.getResources(),
					avg.getResources().getIdentifier(maskname, "drawable", avg.getPackageName()), bitmapoptions);
			int[] pixels=new int[tss.canvasWidth*tss.canvasHeight];
			bmp.getPixels(pixels,0,tss.canvasWidth,0,0,bmp.getWidth(),bmp.getHeight());
			
			pixelsMask=new short[tss.canvasWidth*tss.canvasHeight];
			for (int y=0;y<tss.canvasHeight;y++) {
				int index=y*tss.canvasWidth;
				for (int x=0;x<tss.canvasWidth;x++) {
					pixelsMask[index+x]=(short)(pixels[index+x]&0xff);
				}
			}
		}
	
		private void clearMask() {
			pixelsMask=null;
		}
		
		// マスク値がcount以下の画素を徐々に透明にする
		private void renderMask(int count) {
			int i=0,color;
			
			// When the width is a multiple of 16, the inner loop is unrolled 16 times. Each block
			// gives the same result as the plain loop below.
			if ((tss.canvasWidth & 15) == 0) {
				for (int y=0;y<tss.canvasHeight;y++) {
					for (int x=0;x<tss.canvasWidth;x+=16) {
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);  // x8
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
					}
				}
			} else if (tss.canvasWidth==854) {
				for (int y=0;y<tss.canvasHeight;y++) {
					for (int x=0;x<tss.canvasWidth;x+=14) {
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
						
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
					}
				}
			} else {
				// Per-pixel loop for any other width.
				for (int y=0;y<tss.canvasHeight;y++) {
					for (int x=0;x<tss.canvasWidth;x++) {
						if (pixelsMask[i]<=count) {
							color=255-((count-pixelsMask[i])<<3);
							if (color<=0) {
								pixelsMask[i]=0x7F00;
								pixelsImage[i]=0x00000000;
							} else {
								pixelsImage[i]=(pixelsImage[i]&0x00ffffff)|(color<<24);
							}
						}
						i++;
					}
				}
			}
			
			// Pushes the edited alpha back into the bitmap that onDraw draws.
			image.setPixels(pixelsImage,0,tss.canvasWidth,0,0,tss.canvasWidth,tss.canvasHeight);
			canvas.drawPoint(0,0,paint);
		}
	
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			BitmapDrawable bitmapDrawable = new BitmapDrawable(image);
			bitmapDrawable.setAntiAlias(true);
			bitmapDrawable.setAlpha(alpha);
			bitmapDrawable.setBounds(tss.left, tss.top, tss.left + tss.surfaceWidth, tss.top + tss.surfaceHeight);
			bitmapDrawable.draw(canvas);
		}
	}
	
	/**
	 * Must run before tick(), the layer methods or drawing. For an 800x480 canvas the counts come
	 * out as TB 60, LR 100, Hinout 30, Vinout 50, HShutter 15 and VShutter 25.
	 */
	public void initialize(TScreenStatus tss) {
		this.tss=tss;
		imageFore=null; imageBack=null;
		bitmapoptions=new BitmapFactory.Options();
		bitmapoptions.inScaled=false;
		bitmapoptions.inPreferredConfig=Bitmap.Config.ARGB_8888;

		WipeTBCountMax=tss.canvasHeight/WipeTBPitch;
		WipeLRCountMax=tss.canvasWidth/WipeLRPitch;
		WipeHinoutCountMax=tss.canvasHeight/WipeHinoutPitch/2;
		WipeVinoutCountMax=tss.canvasWidth/WipeVinoutPitch/2;
		WipeHShutterCountMax=tss.canvasHeight/WipeHShutterPitch;
		WipeVShutterCountMax=tss.canvasWidth/WipeVShutterPitch;

		scrollPitch=1;
		
		// Each layer starts with priority equal to its index; the background is then raised to
		// BGPriority.
		layer=new TImage[7];
		for (int i=0;i<7;i++) {
			layer[i]=new TImage(avg, i);
			layer[i].setPriority(i);
		}
		layer[TImage.BGIndex].setPriority(BGPriority);

		// Both buffers start black, so the first frames and any later shake show black where
		// nothing has been drawn.
		imageFore=Bitmap.createBitmap(tss.canvasWidth,tss.canvasHeight,Bitmap.Config.ARGB_8888);
		imageBack=Bitmap.createBitmap(tss.canvasWidth,tss.canvasHeight,Bitmap.Config.ARGB_8888);
		canvasFore=new Canvas(imageFore);
		canvasBack=new Canvas(imageBack);
		imageFore.eraseColor(Color.BLACK);
		imageBack.eraseColor(Color.BLACK);

		// Built here because WipeView needs tss. Adding it puts it above this view in the content
		// stack.
		wipeView=new WipeView(avg);
		
		// Forces the first tick to compose imageBack.
		renewFlag=true;
		wipe.mode=0;
	}
	
	public void initializeIconView() {
		// Must be called before setIconMode; the icon view is added above the views already in the
		// content.
		iconView=new IconView(avg);
	}
	
	/**
	 * Cancels any transition and forces a full recompose on the next tick; layer contents are left
	 * untouched.
	 */
	public void restart() {
		renewFlag=true;
		wipe.mode=0;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tss != null) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(imageFore);
			bitmapDrawable.setAntiAlias(true);
			bitmapDrawable.setBounds(tss.left, tss.top, tss.left + tss.surfaceWidth, tss.top + tss.surfaceHeight);
			bitmapDrawable.draw(canvas);
		}
	}

	/**
	 * Per-frame step. It moves the background for scroll wipes, checks layer motion, recomposes
	 * imageBack if needed, copies or wipes it into imageFore, and renders the message window with
	 * the same shake offset.
	 */
	public void tick() {
		boolean anyLayerMove=false;
		boolean redraw=false;
		int shiftH=0;
		int shiftV=0;
		
		// ワイプ用カウンタ
		if (wipe.mode!=0) {
			wipe.counter++;
			
			// 背景のスクロールワイプ
			if (wipe.mode==23) {
				int scrollEndY=getBGScrollHeight();
				if (layer[TImage.BGIndex].getY()>scrollEndY) {
					layer[TImage.BGIndex].addY(-scrollPitch);
					if (layer[TImage.BGIndex].getY()<scrollEndY)
						layer[TImage.BGIndex].setY(scrollEndY);
					setRenewFlag();
					redraw=true;
				} else {
					wipe.mode=0;
				}
			} else if (wipe.mode==24) {
				if (layer[TImage.BGIndex].getY()<0) {
					layer[TImage.BGIndex].addY(scrollPitch);
					if (layer[TImage.BGIndex].getY()>0)
						layer[TImage.BGIndex].setY(0);
					setRenewFlag();
				} else {
					wipe.mode=0;
				}
				redraw=true;
			} else if (wipe.mode==25) {
				int scrollEndX=getBGScrollWidth();
				if (layer[TImage.BGIndex].getX()>scrollEndX) {
					layer[TImage.BGIndex].addX(-scrollPitch);
					if (layer[TImage.BGIndex].getX()<scrollEndX)
						layer[TImage.BGIndex].setX(scrollEndX);
					setRenewFlag();
					redraw=true;
				} else {
					wipe.mode=0;
				}
			} else if (wipe.mode==26) {
				if (layer[TImage.BGIndex].getX()<0) {
					layer[TImage.BGIndex].addX(scrollPitch);
					if (layer[TImage.BGIndex].getX()>0)
						layer[TImage.BGIndex].setX(0);
					setRenewFlag();
					redraw=true;
				} else {
					wipe.mode=0;
				}
			}
		}
		
		// レイヤー移動チェック
		anyLayerMove=false;
		for (int i=0;i<7;i++) {
			if (layer[i].isMove()) {
				anyLayerMove=true;
				if (!avg.isSkip()) {
					break;
				}
				layer[i].stopMove();
			}
		}
		
		// 背景更新チェック
		if (renewFlag||anyLayerMove) {
			drawBackBuffer();
			avg.ttitlemenu.render(canvasBack);
			redraw|=avg.tStaffRoll.render(canvasBack);
			avg.tMap.render(canvasBack);
			avg.tGeneralMap.render(canvasBack);
			
			resetRenewFlag();
		}
		
		// 背景のスクロールワイプのときや背景移動の際にも再描画
		if (redraw||anyLayerMove) {
			canvasFore.drawBitmap(imageBack,0,0,null);
			invalidate();
		}
		
		if (wipe.mode!=0) {
			// Mode 1 is an instant cut.
			if (wipe.mode==1) {
				canvasFore.drawBitmap(imageBack,0,0,null);
				invalidate();
				wipe.mode=0;
			} else if (wipe.mode==2) {
				if (wipe.counter<WipeFadeCountMax) {
					if (wipe.counter==0) {
						canvasFore.drawBitmap(imageBack,0,0,null);
						invalidate();
					}
					wipeView.setAlpha(255-31*(wipe.counter+1));
					wipeView.invalidate();
				} else {
					wipeView.setVisibility(View.INVISIBLE);
					wipe.mode=0;
				}
			} else if (wipe.mode==3) {
				if (wipe.counter<WipeFadeCountMax) {
					avg.tMessage.meswin.setAlpha(31*(wipe.counter+1));
				} else {
					avg.tMessage.meswin.setAlpha(255);
					wipe.mode=0;
				}
			} else if (wipe.mode==4) {
				if (wipe.counter<WipeFadeCountMax) {
					avg.tMessage.meswin.setAlpha(255-31*(wipe.counter+1));
				} else {
					avg.tMessage.meswin.setVisible(false);
					wipe.mode=0;
				}
			} else if ((wipe.mode==5)||(wipe.mode==6)) {
				if (wipe.counter<WipeHBlindPitch) {
					int ty=(wipe.mode==5?wipe.counter:(WipeHBlindPitch-wipe.counter-1));
					for (int sy=0;sy<tss.canvasHeight;sy+=WipeHBlindPitch) {
						Rect rect=new Rect(0,sy+ty,tss.canvasWidth,sy+ty+1);
						canvasFore.drawBitmap(imageBack,rect,rect,null);
					}
					invalidate();
				} else {
					wipe.mode=0;
				}
			} else if ((wipe.mode==7)||(wipe.mode==8)) {
				if (wipe.counter<WipeVBlindPitch) {
					int tx=(wipe.mode==7?wipe.counter:(WipeVBlindPitch-wipe.counter-1));
					for (int sx=0;sx<tss.canvasWidth;sx+=WipeVBlindPitch) {
						Rect rect=new Rect(sx+tx,0,sx+tx+1,tss.canvasHeight);
						canvasFore.drawBitmap(imageBack,rect,rect,null);
					}
					invalidate();
				} else {
					wipe.mode=0;
				}
			} else if ((wipe.mode==9)||(wipe.mode==10)) {
				if (wipe.counter<WipeTBCountMax) {
					int ty=(wipe.mode==9?wipe.counter:(WipeTBCountMax-wipe.counter-1))*WipeTBPitch;
					Rect rect=new Rect(0,ty,tss.canvasWidth,ty+WipeTBPitch);
					canvasFore.drawBitmap(imageBack,rect,rect,null);
					invalidate();
				} else {
					wipe.mode=0;
				}
			} else if ((wipe.mode==11)||(wipe.mode==12)) {
				if (wipe.counter<WipeLRCountMax) {
					int tx=(wipe.mode==11?wipe.counter:(WipeLRCountMax-wipe.counter-1))*WipeLRPitch;
					Rect rect=new Rect(tx,0,tx+WipeLRPitch,tss.canvasHeight);
					canvasFore.drawBitmap(imageBack,rect,rect,null);
					invalidate();
				} else {
					wipe.mode=0;
				}
			} else if ((wipe.mode==13)||(wipe.mode==14)) {
				if (wipe.counter<WipeHinoutCountMax) {
					int ty=(wipe.mode==13?wipe.counter:(WipeHinoutCountMax-wipe.counter-1))*WipeHinoutPitch;
					int ty2=(wipe.mode==13?(WipeHinoutCountMax*2-wipe.counter-1):(WipeHinoutCountMax+wipe.counter))*WipeHinoutPitch;
					Rect rect=new Rect(0,ty,tss.canvasWidth,ty+WipeHinoutPitch);
					Rect rect2=new Rect(0,ty2,tss.canvasWidth,ty2+WipeHinoutPitch);
					canvasFore.drawBitmap(imageBack,rect,rect,null);
					canvasFore.drawBitmap(imageBack,rect2,rect2,null);
					invalidate();
				} else {
					wipe.mode=0;
				}
			} else if ((wipe.mode==15)||(wipe.mode==16)) {
				if (wipe.counter<WipeVinoutCountMax) {
					int tx=(wipe.mode==15?wipe.counter:(WipeVinoutCountMax-wipe.counter-1))*WipeVinoutPitch;
					int tx2=(wipe.mode==15?(WipeVinoutCountMax*2-wipe.counter-1):(WipeVinoutCountMax+wipe.counter))*WipeVinoutPitch;
					Rect rect=new Rect(tx,0,tx+WipeVinoutPitch,tss.canvasHeight);
					Rect rect2=new Rect(tx2,0,tx2+WipeVinoutPitch,tss.canvasHeight);
					canvasFore.drawBitmap(imageBack,rect,rect,null);
					canvasFore.drawBitmap(imageBack,rect2,rect2,null);
					invalidate();
				} else {
					wipe.mode=0;
				}
			} else if ((wipe.mode==17)) {
				if (wipe.counter<=WipeHShutterCountMax/2) {
					int ty=wipe.counter*WipeHShutterPitch;
					int ty2=(WipeHShutterCountMax-wipe.counter-1)*WipeHShutterPitch;
					Paint paint=new Paint();
					paint.setColor(Color.BLACK);
					canvasFore.drawRect(0,ty,tss.canvasWidth,ty+WipeHShutterPitch,paint);
					canvasFore.drawRect(0,ty2,tss.canvasWidth,ty2+WipeHShutterPitch,paint);
					invalidate();
				} else if (wipe.counter<=WipeHShutterCountMax+1) {
					if (wipe.counter>WipeHShutterCountMax/2+1) {
						int ty=(WipeHShutterCountMax-wipe.counter+1)*WipeHShutterPitch;
						int ty2=(wipe.counter-1-1)*WipeHShutterPitch;
						Rect rect=new Rect(0,ty,tss.canvasWidth,ty+WipeHShutterPitch);
						Rect rect2=new Rect(0,ty2,tss.canvasWidth,ty2+WipeHShutterPitch);
						canvasFore.drawBitmap(imageBack,rect,rect,null);
						canvasFore.drawBitmap(imageBack,rect2,rect2,null);
						invalidate();
					}
				} else {
					wipe.mode=0;
				}
			} else if ((wipe.mode==18)) {
				if (wipe.counter<WipeVShutterCountMax/2) {
					int tx=wipe.counter*WipeVShutterPitch;
					int tx2=(WipeVShutterCountMax-wipe.counter-1)*WipeVShutterPitch;
					Paint paint=new Paint();
					paint.setColor(Color.BLACK);
					canvasFore.drawRect(tx,0,tx+WipeVShutterPitch,tss.canvasHeight,paint);
					canvasFore.drawRect(tx2,0,tx2+WipeVShutterPitch,tss.canvasHeight,paint);
					invalidate();
				} else if (wipe.counter<=WipeVShutterCountMax+1) {
					if (wipe.counter>WipeVShutterCountMax/2+1) {
						int tx=(WipeVShutterCountMax-wipe.counter+1)*WipeVShutterPitch;
						int tx2=(wipe.counter-1-1)*WipeVShutterPitch;
						Rect rect=new Rect(tx,0,tx+WipeVShutterPitch,tss.canvasHeight);
						Rect rect2=new Rect(tx2,0,tx2+WipeVShutterPitch,tss.canvasHeight);
						canvasFore.drawBitmap(imageBack,rect,rect,null);
						canvasFore.drawBitmap(imageBack,rect2,rect2,null);
						invalidate();
					}
				} else {
					wipe.mode=0;
				}
			} else if ((wipe.mode==27)) {
				if (wipe.counter==0) {
					canvasFore.drawBitmap(imageBack,0,0,null);
					invalidate();
				}
				int count=(wipe.counter+1)*16;
				wipeView.renderMask(count);
				wipeView.invalidate();
				if (count>=288) {
					wipe.mode=0;
					wipeView.setVisibility(View.INVISIBLE);
					wipeView.clearPixels();
					wipeView.clearMask();
				}
			} else if (wipe.mode==28) {
				if (wipe.counter==0) {
					wipe.timerStart=SystemClock.uptimeMillis(); // ワイプ開始時のタイマーをリセット
				}
				long elapsed=SystemClock.uptimeMillis()-wipe.timerStart;
				if (elapsed>wipe.time)
					elapsed=wipe.time;
				int count=(int)((256*elapsed+32)/wipe.time);
				wipeView.renderMask(count);
				wipeView.invalidate();
				if (elapsed>=wipe.time) {
					wipe.mode=0;
					wipeView.setVisibility(View.INVISIBLE);
					wipeView.clearPixels();
					wipeView.clearMask();
				}
			} else if ((wipe.mode>=29&&wipe.mode<=31)||(wipe.mode>=32&&wipe.mode<=34)) {
				// 画面揺らし
				if ((wipe.mode>=29&&wipe.mode<=31&&wipe.counter<16)||(wipe.mode>=32&&wipe.mode<=34&&wipe.counter<32)) {
					int[][] shakeDx={{-8,8,8,-8},{0,0,0,0},{-8,8,-8,8}};
					int[][] shakeDy={{-8,8,-8,8},{-8,8,-8,8},{0,0,0,0}};
					shiftH=shakeDx[(wipe.mode-29)%3][wipe.mode<=31?wipe.counter&3:((wipe.counter>>1)&3)];
					shiftV=shakeDy[(wipe.mode-29)%3][wipe.mode<=31?wipe.counter&3:((wipe.counter>>1)&3)];
					imageFore.eraseColor(Color.BLACK);
				} else {
					wipe.mode=0;
				}
				canvasFore.drawBitmap(imageBack,shiftH,shiftV,null);
				invalidate();
			}
		}
		
		// メッセージウィンドウ
		if (!avg.isMesOffFlag()) {
			avg.tMessage.meswin.render(shiftH,shiftV);
			if (avg.tSelect.getVisible()) {
				avg.tSelect.invalidate();
			}
		}
	}

	/**
	 * Orders layer indexes by ascending priority with a swap sort. It draws the background first,
	 * then the text entries and message lines, then the other layers from the highest priority
	 * value down, so the lowest value ends on top.
	 */
	public void drawBackBuffer() {
		int temp,pri1,pri2;
		int[] layerpri={0,1,2,3,4,5,6};
		
		for (int i=0;i<7;i++) {
			layerpri[i]=i;
		}
		
		for (int i=0;i<6;i++) {
			for (int j=i+1;j<7;j++) {
				pri1=layer[layerpri[i]].getPriority();
				pri2=layer[layerpri[j]].getPriority();
				if (pri1>pri2) {
					temp=layerpri[i];
					layerpri[i]=layerpri[j];
					layerpri[j]=temp;
				}
			}
		}

		// 背景セット
		layer[TImage.BGIndex].render(canvasBack);

		// Text is drawn before the CG layers, so those layers cover it.
		if (stringarray.size() > 0) {
			for (int i=0;i<stringarray.size();i++) {
				StringArray sa=stringarray.get(i);
				if (sa!=null) {
					Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
					p.setTextSize(sa.size);
					p.setColor(sa.c);
					p.setTypeface(Typeface.create(TCanvas.getFontFamily(),TCanvas.getFontStyle()));
					canvasBack.drawText(sa.string,sa.x,sa.y,p);
				}
			}
		}
		
		// Message lines start at baseline (410,349) in white at size 16, 20 px apart. A null entry
		// draws nothing but still takes up its row.
		if (stringarraymes.size() > 0) {
			int x=410;
			int y=349;
			for (int i=0;i<stringarraymes.size();i++) {
				String str=stringarraymes.get(i);
				if (str!=null) {
					Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
					p.setTextSize(16);
					p.setColor(Color.WHITE);
					p.setTypeface(Typeface.create(TCanvas.getFontFamily(),TCanvas.getFontStyle()));
					canvasBack.drawText(str,x,y,p);
				}
				y+=20;
			}
		}
		
		// 優先度の高い順に
		for (int i=6;i>=0;i--) {
			if (layerpri[i]!=TImage.BGIndex) {
				layer[layerpri[i]].render(canvasBack);
			}
		}
	}
	
	public void setRenewFlag() {
		renewFlag=true;
	}
	
	public void resetRenewFlag() {
		renewFlag=false;
	}
	
	public boolean loadBGImage(String filename) {
		// Returns the layer's own load result; a recompose is needed before the change shows.
		return layer[TImage.BGIndex].loadImage(filename);
	}
	
	public boolean loadBGColor(int color) {
		return layer[TImage.BGIndex].loadImageColor(color);
	}
	
	public void reloadBGImage() {
		layer[TImage.BGIndex].reloadImage();
	}
	
	public void destroyBGImage() {
		// Stops any move before freeing the image, so motion cannot continue on an empty layer.
		layer[TImage.BGIndex].stopMove();
		layer[TImage.BGIndex].destroyImage();
	}

	public void setBGPos(int x, int y) {
		// Cancels any move in progress so the new position is not overwritten by it.
		layer[TImage.BGIndex].stopMove();
		layer[TImage.BGIndex].setXY(x, y);
	}
	
	public void addBGPos(int x, int y) {
		layer[TImage.BGIndex].stopMove();
		layer[TImage.BGIndex].addXY(x, y);
	}
	
	public void setScrollPitch(int value) {
		scrollPitch=value;
	}
	
	/**
	 * Negative when the background is wider than the canvas; mode 25 scrolls x down to this value.
	 */
	public int getBGScrollWidth() {
		return tss.canvasWidth-layer[TImage.BGIndex].getWidth();
	}

	public int getBGScrollHeight() {
		return tss.canvasHeight-layer[TImage.BGIndex].getHeight();
	}

	public void setBGMove(int x, int y, int time) {
		layer[TImage.BGIndex].setMove(x, y, time);
	}

	public boolean isBGMove() {
		return layer[TImage.BGIndex].isMove();
	}
	
	/**
	 * Uses the raw layer index, unlike the CG methods, which add CGIndex.
	 */
	public boolean isMove(int id) {
		return layer[id].isMove();
	}
	
	public boolean loadCGImage(int id, String filename) {
		return layer[TImage.CGIndex+id].loadImage(filename);
	}
	
	public void reloadCGImage() {
		// There are six CG slots, ids 0..5.
		for (int i=0;i<6;i++) {
			reloadCGImage(i);
		}
	}
	
	public void reloadCGImage(int id) {
		layer[TImage.CGIndex+id].reloadImage();
	}
	
	public void destroyCGImage() {
		for (int i=0;i<6;i++) {
			destroyCGImage(i);
		}
	}
	
	public void destroyCGImage(int id) {
		layer[TImage.CGIndex+id].stopMove();
		layer[TImage.CGIndex+id].destroyImage();
	}
	
	public void setCGPos(int id,int x, int y) {
		// Like the background setters, this stops motion first and also sets the layer's center
		// flag to true.
		layer[TImage.CGIndex+id].stopMove();
		layer[TImage.CGIndex+id].setXY(x, y);
		layer[TImage.CGIndex+id].setCenter(true);
	}
	
	public void addCGPos(int id,int x, int y) {
		layer[TImage.CGIndex+id].stopMove();
		layer[TImage.CGIndex+id].addXY(x, y);
		layer[TImage.CGIndex+id].setCenter(true);
	}

	public void setCGPriority(int id,int priority) {
		// The new order takes effect the next time drawBackBuffer runs.
		layer[TImage.CGIndex+id].setPriority(priority);
	}
	
	public void setCGMove(int id, int x, int y, int time) {
		layer[TImage.CGIndex+id].setMove(x, y, time);
	}
	
	public boolean isCGMove(int id) {
		return layer[TImage.CGIndex+id].isMove();
	}
	
	public void setWipe(int mode, String maskname, long time) {
		// Uses mode 1 (instant cut) when the environment has effects turned off or skip is on;
		// maskname and time pass through unchanged.
		setWipe2(!avg.globaldata.environment.getEffectMode()||avg.getSkipFlag()?1:mode,maskname,time);
	}

	public void setWipe2(int mode, String maskname, long time) {
		// Counter -1 makes the first tick see 0. The overlay is hidden in case an earlier wipe
		// left it up. Only modes below 29 (everything except shakes) request a recompose.
		wipe.mode=mode;
		wipe.counter=-1;
		wipeView.setVisibility(View.INVISIBLE);
		if (wipe.mode<29) {
			setRenewFlag();
		}
		
		// Mode 1 needs no setup. Modes 19-22 become mask wipe 27 with a built-in mask name, which
		// replaces any caller mask.
		if (wipe.mode!=1) {
			// 効果毎の固有処理
			if (wipe.mode==19) {
				// 円形閉じワイプ
				wipe.mode=27;
				maskname="maskcirclein";
			} else if (wipe.mode==20) {
				// 円形開きワイプ
				wipe.mode=27;
				maskname="maskcircleout";
			} else if (wipe.mode==21) {
				// 右回転ワイプ
				wipe.mode=27;
				maskname="maskrrotate";
			} else if (wipe.mode==22) {
				// 左回転ワイプ
				wipe.mode=27;
				maskname="masklrotate";
			}
			
			// フェードまたはマスクワイプの準備
			if ((wipe.mode==2)||(maskname!=null)) {
				// Snapshots the current front buffer, which still shows the old frame because the
				// next tick has not yet copied the new one, and shows it at full opacity over the
				// main view.
				wipeView.setImage(imageFore);
				wipeView.setVisibility(View.VISIBLE);
				wipeView.setAlpha(255);
				
				if (maskname!=null) {
					// makePixels must come after setImage so the array holds the snapshot that
					// renderMask dissolves.
					wipeView.makePixels();
					wipeView.setMask(maskname);
					wipe.time=time;
					if (time==0) wipe.time=1; // 0除算回避
				}
			}
		}
	}

	public boolean isWipe() {
		// True while any mode is active, including background scrolls and shakes.
		if (wipe.mode!=0) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setIconMode(int mode) {
		// iconView is created only by initializeIconView.
		iconView.setMode(mode);
	}
	
	public void makeThumbnail(String filename){

		// Thumbnail height is 72*magnification, and the width keeps the surface aspect ratio. For
		// example, a 1280x720 surface at magnification 1 gives 1280*72/720 = 128 by 72. The ratio
		// is computed in integer arithmetic before magnification is applied.
		int WIDTH=(int)(tss.surfaceWidth*ThumbnailHeight/tss.surfaceHeight*tss.magnification);
		int HEIGHT=(int)(ThumbnailHeight*tss.magnification);
		
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inScaled=false;
		options.inPreferredConfig=Bitmap.Config.ARGB_8888;
		Bitmap offBitmap=Bitmap.createBitmap(WIDTH,HEIGHT,Bitmap.Config.ARGB_8888);
		Canvas offScreen=new Canvas(offBitmap);
		// Scales the whole front buffer into the thumbnail, then lets the message view draw onto
		// it.
		offScreen.drawBitmap(imageFore,null,new Rect(0,0,WIDTH,HEIGHT),null);
		avg.tMessage.renderMessageView(offScreen);
		// Turning the drawing cache off and on again makes getDrawingCache build a fresh capture
		// of the select view.
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		Bitmap bitmap = avg.tSelect.getDrawingCache();
		try {
			// Crops the select view's capture to the surface rectangle and scales it over the
			// thumbnail. Any exception from this draw, such as a null capture, is ignored so the
			// thumbnail is still saved.
			offScreen.drawBitmap(bitmap,new Rect(avg.tScreenStatus.left,avg.tScreenStatus.top,avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight),new Rect(0,0,WIDTH,HEIGHT),null);
		} catch (Exception e) {
		}
		// Stores the result as JPEG under the given name through the storage helper.
		avg.tstorage.putStorageJpeg(filename,offBitmap);
	}
	
	public void clearStringArray() {
		stringarray.clear();
	}
	
	public void addStringArray(String string, int size, int x, int y, int c) {
		// The entry shows at the next recompose; callers need setRenewFlag for it to appear
		// promptly.
		stringarray.add(new StringArray(string, size, x, y, c));
	}
	
	public void clearStringArrayMes() {
		stringarraymes.clear();
	}
	
	public void addStringArrayMes(String string) {
		// Keeps only the newest six lines by dropping the oldest, so the block of lines drawn at
		// (410,349) scrolls up.
		stringarraymes.add(string);
		if (stringarraymes.size() > 6)
			stringarraymes.remove(0);
	}
}
