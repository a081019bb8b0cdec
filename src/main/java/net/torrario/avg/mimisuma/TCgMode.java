/*
 * Runs an album gallery as a phase-driven state machine: show() attaches a grid of album entries
 * and a full-screen viewer to the host layout, and repeated tick calls advance the phase while
 * animation listeners, grid clicks and touches also move it on. The grid shows each entry's
 * thumbnail with an unlocked/total counter, or a mask image when none of its CGs is unlocked.
 * Clicking an unlocked entry collects its unlocked CGs, downloads any that are missing from the
 * pack one at a time behind a progress dialog, then decodes the current CG and its two neighbours
 * into three image views slid sideways by translate animations. An upward swipe or the back key
 * slides the viewer away and returns to the grid, and the close button or back key on the grid
 * slides it out, after which tick removes both views and returns false.
 */
package net.torrario.avg.mimisuma;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class TCgMode {
	/**
	 * Spinner shown while CG files are downloaded; created for the first missing file of a load
	 * and set back to null when the load finishes or is cancelled, so later files of the same load
	 * reuse it.
	 */
	private ProgressDialog progressDialog;
	private Context context;
	private AbsoluteLayout absoluteLayout;

	private ViewFlipper viewFlipper;
	/**
	 * Three image views; setCGView puts the CG at offset i from the current one, for i from -1 to
	 * 1, into the view at (cgviewCurrentIndex + i) mod 3.
	 */
	private ImageView[] flipImageView;
	/**
	 * Horizontal slot of each image view in screen widths: 0 is on screen, 1 is to the right (next
	 * CG) and -1 to the left (previous), so a view is drawn at its slot times the grid width plus
	 * the current drag.
	 */
	private int[] cgviewIndex;
	/**
	 * Pack names, without folder and extension, of the unlocked CGs of the chosen entry in album
	 * order; null while no entry is open.
	 */
	private String[] cgviewFiles;

	// number of image views cycled in the CG viewer
	private static final int FlipImageCount = 3;

	private GestureDetector cglistGestureDetector;
	private GridView gridView;
	private GridCGModeAdapter gridCGModeAdapter;
	private LinearLayout layout;
	private Button button;
	private TextView textViewImageCount;

	private Paint textPaint;
	private Paint.FontMetrics fontMetrics;

	/**
	 * Switched to .img in the constructor when the settings ask for it; appended to every image
	 * path this class loads or requests.
	 */
	private String ImageExt = ".jpg";
	private static final String MaskPartsFileName = "thum_mask";
	private static final String ImagePath = "bg/";

	private static final int CGModeFontColor = 0xffe0e0e0;

	private static final int CGModeEnableFontColor = 0xffe0e0e0;
	private static final int CGModeDisableFontColor = 0xff606060;

	private static final int CGModeBackgroundColor = 0xc0000000;

	private static final int CGModeSelectCursorColor = 0x80808080;

	/**
	 * True while a listener-tracked animation runs; tick returns early and new drags are refused
	 * until it clears.
	 */
	private boolean isAnimation;

	/**
	 * Countdown for reloading the viewer after a flip: 0 means idle, the flip animation sets 1,
	 * and each tick adds one until it reaches 3, when setCGView runs and resets it to 0.
	 */
	private int cgViewCount;

	// phases of the CG mode state machine
	private static final int PNone = 0;
	private static final int PShowCGList = 1;
	private static final int PShowCGList1 = 2;
	private static final int PShowWaitCGList = 3;
	private static final int PTickCGList = 4;
	private static final int PCloseCGList = 5;
	private static final int PLoadImageCGView = 6;
	private static final int PShowCGView = 7;
	private static final int PTickCGView = 8;
	private static final int PHideCGView = 9;
	private static final int PCloseCGView = 10;

	// swipe speed needed to flip to the neighbouring CG
	private static final int CGViewFlipLimit = 10;

	/**
	 * Duration in milliseconds of the viewer's slide-in, slide-out and flip animations.
	 */
	private static final int CGViewScrollSpeed = 200;

	private static final int CGViewScrollLimit = 128;

	/**
	 * Current state, one of the P constants or -1 while the grid slides out; tick, the listeners
	 * and the touch handlers all read and write it.
	 */
	private int phase;

	/**
	 * Raw X where the current drag started, the last drag position and the last raw Y; hideCGView
	 * also uses lastX minus firstX as the drag offset to start from.
	 */
	private float firstX, lastX, lastY;

	// advances the phase once the animation has finished
	private final Animation.AnimationListener animationListener = new Animation.AnimationListener(){
		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			// Relies on the constants being consecutive: the slide-in from showCGView moves
			// PShowCGView (7) to PTickCGView (8), and the slide-out from hideCGView moves
			// PHideCGView (9) to PCloseCGView (10).
			phase++;
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}
	};

	// schedules reloading of the CG images after a flip
	private final Animation.AnimationListener cgviewAnimationListener = new Animation.AnimationListener(){
		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			// Starts the countdown that makes tick call setCGView two ticks later, reloading the
			// views around the new current CG.
			cgViewCount = 1;
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}
	};

	// collects the unlocked CGs of the tapped album entry and starts loading them
	private final AdapterView.OnItemClickListener cglistOnItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
			// Clicks on entries with no unlocked CG, or made while the grid is not idle, do
			// nothing.
			if(phase==PTickCGList&&!gridCGModeAdapter.isEnabled(i)){
				return;
			}
			if(phase==PTickCGList){
				List<Integer> list=new ArrayList<Integer>();

				// end is the number of CGs in this entry; only those whose global album flag is
				// set are kept, so list holds their positions within the entry.
				int end = ((Avg)context).albumdata.getAlbumItemIndex(i);
				for(int j = 0;j<end;j++){
					if((((Avg)context).globaldata.flags.getAlbumFlag(((Avg)context).albumdata.getAlbumGlobalIndex(i, j)))){
						list.add(j);
					}
				}

				// Sized like the file list but filled lazily by setCGView, which keeps at most
				// three decoded CGs at a time.
				cgviewBitmaps = new Bitmap[list.size()];
				cgviewFiles = new String[list.size()];
				for(int j = 0;j<list.size();j++){
					cgviewFiles[j] = ((Avg)context).albumdata.getAlbumFileName(i, list.get(j));
				}

				// Viewing always starts at the first unlocked CG; the next tick picks up
				// PLoadImageCGView to download and decode the images.
				cgviewCurrentIndex = 0;
				phase = PLoadImageCGView;
			}
		}};

		/**
		 * Feeds grid touches to the gesture detector and returns false so the grid still handles
		 * its own scrolling and item clicks.
		 */
		private final View.OnTouchListener cglistOnTouchListener = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				cglistGestureDetector.onTouchEvent(event);
				return false;
			}
		};

		private final GestureDetector.SimpleOnGestureListener cglistOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDown(MotionEvent e) {
				return super.onDown(e);
			}
			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
			}
		};

		/**
		 * Decoded CGs parallel to cgviewFiles; entries away from the current CG are set to null by
		 * setCGView.
		 */
		private Bitmap[] cgviewBitmaps;

		/**
		 * Registering a click listener makes the flipper clickable, so its own touch handling
		 * accepts the down event and the move and up events of the gesture keep reaching
		 * cgviewOnTouchListener, which always returns false.
		 */
		private final View.OnClickListener cgviewOnClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		};

		/**
		 * Position of the shown CG in cgviewFiles; the touch code keeps it between 0 and the last
		 * index.
		 */
		private int cgviewCurrentIndex;

		// drags the CG images sideways, flips on release and closes the viewer on an upward swipe
		private final View.OnTouchListener cgviewOnTouchListener = new View.OnTouchListener(){
			// velocityX and velocityY are the movement in pixels since the previous event; the min
			// and max fields keep the strongest movement each way within the current 400 ms
			// window, and time marks that window's start.
			private int velocityX, velocityY;
			private int min_velocityX, max_velocityX,min_velocityY, max_velocityY;
			private long time;

			private boolean isScroll;
			private boolean touching = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches act only while the viewer is idle; the flipper is invalidated on each
				// event so the replaced animations get redrawn.
				if(phase!=PTickCGView) return false;
				viewFlipper.invalidate();
				float x = event.getRawX();
				float y = event.getRawY();
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new drag cannot start during an animation; touching stays false, so that
					// gesture's move and up events do nothing.
					if(isAnimation || phase!=PTickCGView) break;
					firstX = lastX = x;
					lastY = y;
					velocityX = velocityY = 0;
					time = System.currentTimeMillis();
					min_velocityX = max_velocityX = velocityX;
					min_velocityY = max_velocityY = velocityY;
					isScroll = false;
					touching = true;
					break;
				case MotionEvent.ACTION_UP:
					if(!touching) break;
					touching = false;
					// x is now the total drag, and passing half the grid width picks a neighbour:
					// on a 480-pixel grid a drag of -300 gives -300 + 240 = -60, which is at most
					// 0, so goal 1 moves to the next CG.
					x -= firstX;
					int goal=0;
					if(x + gridView.getWidth() / 2 <= 0){
						goal=1;
					}else if(x + gridView.getWidth() / 2 >= gridView.getWidth()){
						goal=-1;
					}
					// Peak movement per axis, whatever its direction, decides whether the gesture
					// counts as horizontal or vertical.
					int maxMoveX = max_velocityX >= -min_velocityX ? max_velocityX : -min_velocityX;
					int maxMoveY = max_velocityY >= -min_velocityY ? max_velocityY : -min_velocityY;
					// A horizontal flick of at least CGViewFlipLimit pixels per event overrides
					// the distance rule, with a rightward flick to the previous CG checked first;
					// a mainly upward flick closes the viewer instead.
					if(maxMoveX > maxMoveY)
						if(max_velocityX >= CGViewFlipLimit)   goal=-1;
						else if(min_velocityX <= -CGViewFlipLimit)   goal=1;
						else  ;
					else if(min_velocityY <= -CGViewFlipLimit) {
						// Leaves lastX and firstX as they are, so hideCGView slides the views up
						// from where the drag left them.
						hideCGView();
						break;
					}
					else;
					// No move past either end of the list; goal 0 just springs the views back to
					// their slots.
					if(cgviewCurrentIndex == 0 && goal==-1) goal=0;
					else if(cgviewCurrentIndex == cgviewFiles.length - 1 && goal==1) goal=0;
					cgviewCurrentIndex += goal;
					// Slots shift by -goal and wrap so a view leaving one side is reused on the
					// other, e.g. with goal 1 the slots 0, 1, -1 become -1, 0, -2, and -2 wraps to
					// 1; toX is taken before the wrap, so the wrapping view slides off-screen
					// instead of across the visible one.
					for(int i=0; i<flipImageView.length; i++){
						float fromX = lastX-firstX+cgviewIndex[i]*gridView.getWidth();
						cgviewIndex[i] -= goal;
						float toX = cgviewIndex[i]*gridView.getWidth();

						if(cgviewIndex[i] >= flipImageView.length-1)
							cgviewIndex[i] = -1;
						else if(cgviewIndex[i] < -1)
							cgviewIndex[i] = flipImageView.length-2;

						TranslateAnimation translate = new TranslateAnimation(
								fromX, toX, 0, 0);
						translate.setDuration(CGViewScrollSpeed);
						translate.setFillAfter(true);
						translate.setFillEnabled(true);
						// Only the first view's animation carries the listener, so the reload
						// countdown starts once per flip.
						if(i==0)translate.setAnimationListener(cgviewAnimationListener);
						flipImageView[i].setAnimation(translate); 
					}
					// Raises the view holding the current CG above the other two so it is not
					// covered where they overlap in the flipper.
					flipImageView[(cgviewCurrentIndex+flipImageView.length)%flipImageView.length]
							.bringToFront();
					// Clears the drag so a later hideCGView from the back key starts from a zero
					// offset.
					lastX = firstX = 0.0f;
					break;
				case MotionEvent.ACTION_MOVE:
					if(!touching) break;
					// Per-event pixel deltas stand in for speed; they are not scaled by time.
					velocityX = (int)(x - lastX);
					velocityY = (int)(y - lastY);
					if(velocityX < 0 && min_velocityX > velocityX)   min_velocityX = velocityX;
					if(velocityX > 0 && max_velocityX < velocityX)   max_velocityX = velocityX;
					if(velocityY < 0 && min_velocityY > velocityY)   min_velocityY = velocityY;
					if(velocityY > 0 && max_velocityY < velocityY)   max_velocityY = velocityY;
					// Every 400 ms the peaks restart from the current movement, so only recent
					// motion decides a flick on release.
					if(time + 400 < System.currentTimeMillis()) {
						min_velocityX = max_velocityX = velocityX;
						min_velocityY = max_velocityY = velocityY;
						time = System.currentTimeMillis();
					}
					// At the first CG the drag cannot go right and at the last it cannot go left,
					// since there is no neighbour to pull in.
					if(cgviewCurrentIndex == 0 && x > firstX) x = firstX;
					else if(cgviewCurrentIndex == cgviewFiles.length - 1 && x < firstX) x = firstX;
					// A 32-pixel dead zone keeps small jitters from moving the views; once passed,
					// the views follow the finger for the rest of the gesture.
					if(!isScroll) {
						if(firstX - x >= 32 || firstX - x <= -32) {
							isScroll = true;
						} else
							x = firstX;
					}
					// Limits the drag to one grid width either way, so only the immediate
					// neighbours come into view.
					if(x - firstX < -gridView.getWidth())
						x = firstX - gridView.getWidth();
					if(x - firstX > gridView.getWidth())
						x = firstX + gridView.getWidth();

					// A zero-length animation kept after it ends is how each view is moved: it
					// lands at its slot plus the drag, e.g. slot 1 on a 480-pixel grid with a -100
					// drag sits at 380.
					for(int i=0; i<flipImageView.length; i++){
						TranslateAnimation translate = new TranslateAnimation(
								lastX-firstX+cgviewIndex[i]*gridView.getWidth(), x-firstX+cgviewIndex[i]*gridView.getWidth(), 0, 0);
						translate.setDuration(0);
						translate.setFillAfter(true);
						translate.setFillEnabled(true);
						flipImageView[i].setAnimation(translate); 
					}
					flipImageView[(cgviewCurrentIndex+flipImageView.length)%flipImageView.length]
							.bringToFront();
					lastX = x;
					lastY = y;
					break;
				}
				return false;
			}
		};
		/**
		 * Builds the grid with its footer of counter text and close button, and the viewer, all
		 * hidden and not yet attached, since show() attaches them. The button is 48 pixels high,
		 * or 32 times the density when that is 2 or more; density 3 gives 96 pixels and a width of
		 * 80 * 96 / 48 = 160.
		 */
		TCgMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {

			int ButtonHeight = 48;

			if(tScreenStatus.density>=2){
				ButtonHeight = (int)(32 * tScreenStatus.density);
			}else if(TCanvas.getPixelDensity(context)>=2){
				ButtonHeight = (int)(32 * TCanvas.getPixelDensity(context));
			}

			this.context = context;
			this.absoluteLayout = absoluteLayout;

			if(((Avg)context).settings.fileExtIsImg){
				ImageExt = ".img";
			}
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize((int)(16*((Avg)context).tScreenStatus.magnification));
			textPaint.setColor(-1);
			textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
			fontMetrics = textPaint.getFontMetrics();

			layout = new LinearLayout(context);
			layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(CGModeBackgroundColor);

			this.context = context;

			cglistGestureDetector = new GestureDetector(context, cglistOnGestureListener);

			gridCGModeAdapter = new GridCGModeAdapter(this.context);

			gridView = new GridView(this.context);
			// The grid gets the surface height minus the button height, leaving room for the
			// footer below it in the vertical layout.
			gridView.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight- ButtonHeight, tScreenStatus.left, tScreenStatus.top));
			gridView.setAdapter(gridCGModeAdapter);
			gridCGModeAdapter.notifyDataSetChanged();
			gridView.setOnTouchListener(cglistOnTouchListener);
			gridView.setOnItemClickListener(cglistOnItemClickListener);
			gridView.setSelector(new PaintDrawable(CGModeSelectCursorColor));
			gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setColumnWidth((int)(96*((Avg)context).tScreenStatus.magnification));
			gridView.setCacheColorHint(0);
			gridView.setFadingEdgeLength(0);

			FrameLayout layoutFooter = new FrameLayout(context);
			layoutFooter.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			textViewImageCount = new TextView(context);
			textViewImageCount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			textViewImageCount.setPadding(4, 4, 4, 4);

			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setGravity(Gravity.CENTER);
			BitmapDrawable bd =(BitmapDrawable)( context.getResources().getDrawable(R.drawable.close_back));
			buttonLayout.setBackgroundDrawable(bd);

			button = new Button(context);
			button.setBackgroundResource(R.drawable.xml_close_button);

			button.setHeight(ButtonHeight);
			button.setWidth((int)((80)*((float)ButtonHeight/48)));
  
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The close button acts only while the grid is idle, not during its slide-in
					// or while a CG is loading or shown.
					if(phase==PTickCGList){
						hideCGList();
					}
				}
			});

			buttonLayout.addView(button);

			layout.addView(gridView);
			layoutFooter.addView(textViewImageCount);
			layoutFooter.addView(buttonLayout);
			layout.addView(layoutFooter);

			// Stays hidden until show1's slide-in animation starts.
			layout.setVisibility(View.INVISIBLE);

			viewFlipper = new ViewFlipper(context);
			flipImageView = new ImageView[FlipImageCount];
			cgviewIndex = new int[FlipImageCount];
			for(int i=0; i<FlipImageCount; i++)
				flipImageView[i] = new ImageView(context);
			viewFlipper.setVisibility(View.INVISIBLE);
			viewFlipper.setOnTouchListener(cgviewOnTouchListener);
			viewFlipper.setOnClickListener(cgviewOnClickListener);
			viewFlipper.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));

			for(int i=0; i<FlipImageCount; i++)
			{
				viewFlipper.addView(flipImageView[i]);
				flipImageView[i].setId(i);
			}
		}

		/**
		 * Counts unlocked CGs by reading the album flags in order, entry after entry, so entries
		 * of 3 and 2 CGs read flags 0 to 2 and then 3 to 4, and writes unlocked/total. It then
		 * attaches the grid and, drawn above it, the viewer, and sets PShowCGList so tick builds
		 * the grid on later calls.
		 */
		public void show()
		{
			// count unlocked CGs against all CGs of the album
			int flagIndex = 0;
			int total = 0;
			int unlocked = 0;
			int itemCount = ((Avg)context).albumdata.getAlbumItemCount();
			for (int i = 0; i < itemCount;i++){
				int cgCount = ((Avg)context).albumdata.getAlbumItemIndex(i);
				total += cgCount;
				for (int j = 0; j < cgCount;j++,flagIndex++){
					if (((Avg)context).globaldata.flags.getAlbumFlag(flagIndex)) unlocked++;
				}
			}
			textViewImageCount.setText(unlocked+"/"+total);
			absoluteLayout.addView(layout);
			absoluteLayout.addView(viewFlipper);
			// Clears any leftover reload countdown, which would otherwise make tick return before
			// reaching the phase switch.
			cgViewCount = 0;
			phase = PShowCGList;
		}

		
		/**
		 * Called from tick one step after show(); builds a CGMode for each album entry, which
		 * loads and labels its thumbnail, then slides the grid down from one layout height above
		 * over 250 ms. The grid turns visible as the slide starts and the phase becomes
		 * PTickCGList when it ends; tick meanwhile stays in PShowWaitCGList, which it does not
		 * handle.
		 */
		public void show1(){
			int itemCount = ((Avg)context).albumdata.getAlbumItemCount();
			for(int i = 0;i<itemCount;i++){
				gridCGModeAdapter.addItem(((Avg)context).albumdata.getThumFileName(i), i);
			}
			gridView.setSelection(0);
			gridCGModeAdapter.notifyDataSetChanged();
			// slide the list in from the top
			TranslateAnimation translate = new TranslateAnimation(
					0, 0, -layout.getHeight(), 0);
			translate.setDuration(250);
			translate.setFillAfter(true);
			translate.setFillEnabled(true);
			translate.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					phase = PTickCGList;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
					layout.setVisibility(View.VISIBLE);
				}
			});
			layout.setAnimation(translate);
			gridCGModeAdapter.notifyDataSetChanged();
			((Avg)context).tcanvas.invalidate();
		}

		// slides the CG list out to the top
		private void hideCGList()
		{
			TranslateAnimation translate = new TranslateAnimation(
					0, 0, 0, -layout.getHeight());
			translate.setDuration(250);
			translate.setFillAfter(true);
			translate.setFillEnabled(true);
			translate.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					layout.setVisibility(View.INVISIBLE);
					// Dropping the entries releases their thumbnails; show1 rebuilds them the next
					// time the grid opens.
					gridCGModeAdapter.clearItem();
					phase = PCloseCGList;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			layout.setAnimation(translate);
			// no phase is handled until the animation has ended
			phase = -1;
			gridCGModeAdapter.notifyDataSetChanged();
			((Avg)context).tcanvas.invalidate();
		}

		/**
		 * Puts the views at slots 0, 1 and -1 and slides each down from one grid height above;
		 * only the first carries animationListener, which moves PShowCGView to PTickCGView when it
		 * ends.
		 */
		public void showCGView() {
			for(int i=0; i<flipImageView.length; i++){
				// the last image view holds the previous CG, left of the current one
				cgviewIndex[i] = (i==FlipImageCount-1 ) ? -1 : i;
				TranslateAnimation translate = new TranslateAnimation(
						cgviewIndex[i]*gridView.getWidth(), cgviewIndex[i]*gridView.getWidth(), -gridView.getHeight(), 0);
				translate.setDuration(CGViewScrollSpeed);
				translate.setFillAfter(true);
				translate.setFillEnabled(true);
				if(i==0)translate.setAnimationListener(animationListener);
				flipImageView[i].setAnimation(translate); 
				flipImageView[i].setVisibility(View.INVISIBLE);
			}
			flipImageView[(cgviewCurrentIndex+flipImageView.length)%flipImageView.length].bringToFront();
			viewFlipper.setVisibility(View.VISIBLE);
			phase = PShowCGView;
			viewFlipper.invalidate();
		}

		// slides the CG viewer out to the top
		public void hideCGView()
		{
			// Each view slides straight up from its slot plus any drag offset; when the first one
			// ends, animationListener moves PHideCGView to PCloseCGView and tick then hides the
			// viewer.
			for(int i=0; i<flipImageView.length; i++){
				float fromX = lastX-firstX+cgviewIndex[i]*gridView.getWidth();
				TranslateAnimation translate = new TranslateAnimation(fromX, fromX, 0, -gridView.getHeight());
				translate.setDuration(CGViewScrollSpeed);
				translate.setFillAfter(true);
				translate.setFillEnabled(true);
				if(i==0)
					translate.setAnimationListener(animationListener);
				flipImageView[i].setAnimation(translate); 
			}
			phase = PHideCGView;
			viewFlipper.invalidate();
		}

		/**
		 * Reports whether the grid layout is showing, not the viewer.
		 */
		public boolean getVisible() {
			return layout.getVisibility()==View.VISIBLE;
		}

		/**
		 * Advances the mode by one step per call and returns true while it should keep running; it
		 * returns false only in PCloseCGList, after removing both views and clearing keys. The
		 * back key is handled first, even during animations or downloads; after that a running
		 * download, an animation or the reload countdown each return early without touching the
		 * phase.
		 */
		public boolean tick(TKey tKey) {
			if(tKey.getKeyCode() == KeyEvent.KEYCODE_BACK){
				switch(phase){
				case PTickCGList:
					hideCGList();
					return true;
				case PLoadImageCGView:
					// Back during loading cancels any download and closes the whole grid, not just
					// the loading step.
					if (((Avg)context).tHttp.isBusy()) {
						((Avg)context).tHttp.cancel(false);
					}
					phase = PTickCGList;
					hideCGList();
					return true;
				case PTickCGView:
					LogUtil.log("key.getKeyBack():PTickCGView");
					hideCGView();
					return true;
				}
			}

			// While a download runs nothing else advances; the first call after it finishes
			// re-runs the PLoadImageCGView checks.
			if (((Avg)context).tHttp.isBusy()) {
				if (progressDialog == null) {
				}
				return true;
			}
			if (isAnimation) {
				return true;
			}
			if (cgViewCount > 0) {
				if (++cgViewCount == 3) {
					setCGView();
				}
				return true;
			}

			switch(phase){
			// One idle step between show() attaching the views and show1() building the grid.
			case PShowCGList:
				phase = PShowCGList1;
				break;
			case PShowCGList1:
				show1();
				phase = PShowWaitCGList;
				break;
			case PCloseCGList:
				absoluteLayout.removeView(viewFlipper);
				absoluteLayout.removeView(layout);
				((Avg)context).tKey.clear();
				((Avg)context).tKey.clearKeyCode();
				return false;

			case PLoadImageCGView:
				// The error status is read and cleared on every pass, but only a cancel is acted
				// on, returning to the grid.
				int status = ((Avg)context).tHttp.getErrorStatus();
				((Avg)context).tHttp.clearErrorStatus();
				switch(status){
				case THttp2.StatusCancel:
					if(progressDialog!=null){
						progressDialog.dismiss();
						progressDialog=null;
					};
					phase = PTickCGList;
					return true;

				}
				// download any CG that is missing from the pack first
				for(int i=0; i<cgviewBitmaps.length; i++){
					// A non-zero result from isFileExistsPack is treated as missing: one download
					// is started for the first such file, with a lower-cased path, and the call
					// returns, so files are fetched one per pass until none is missing.
					if(((Avg)context).tstorage.isFileExistsPack(ImagePath+cgviewFiles[i]+ImageExt) != 0)
					{
						((Avg)context).tHttp.executeCgi((ImagePath+cgviewFiles[i]+ImageExt).toLowerCase(), "this", "pack", true);
						// The dialog is created once per load and reused while later files
						// download.
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(context);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setTitle("通信中");
							progressDialog.setMessage("しばらくお待ちください");
							progressDialog.setCancelable(true);
							progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling the dialog acts only while a download runs,
									// cancelling it and returning to the grid.
									if (((Avg)context).tHttp.isBusy()) {
										((Avg)context).tHttp.cancel(false);
										phase = PTickCGList;
										progressDialog = null;
									}
								}
							});
							progressDialog.show();
						}
						return true;
					}

				}
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog=null;
				};

				// The viewer slides in only if decoding succeeded; on out-of-memory setCGView has
				// already returned to the grid.
				if(setCGView())showCGView();
				//Load CG
				break;
			case PShowCGView:
				break;
			case PTickCGView:
				break;
			case PCloseCGView:
				// Reached after hideCGView's animation ends; dropping both arrays frees the
				// decoded CGs before the grid is used again.
				viewFlipper.setVisibility(View.INVISIBLE);
				cgviewBitmaps=null;cgviewFiles=null;
				phase = PTickCGList;
			}
			return true;
		}

		// loads the current CG and its neighbours into the image views and drops the other bitmaps
		private boolean setCGView(){
			try {
				boolean[] flag = new boolean[cgviewBitmaps.length];
				for(int i=-1; i<flipImageView.length-1; i++){
					// For i from -1 to 1 the CG index wraps within the list, so at the first CG
					// the previous slot shows the last one; with 5 CGs and current 0, CGs 4, 0 and
					// 1 go to views 2, 0 and 1.
					int index = (cgviewCurrentIndex+i+cgviewBitmaps.length)%cgviewBitmaps.length;
					// Only missing bitmaps are decoded, so neighbours kept from the previous
					// position are reused.
					if(cgviewBitmaps[index] == null)
						cgviewBitmaps[index] = ((Avg)context).tstorage.loadImage(ImagePath + cgviewFiles[index] + ImageExt);
					flag[index] = true;
					flipImageView[(cgviewCurrentIndex+i+flipImageView.length)%flipImageView.length].setImageBitmap(cgviewBitmaps[index]);
				}
				flipImageView[(cgviewCurrentIndex+flipImageView.length)%flipImageView.length].bringToFront();
				// Bitmaps outside the three kept positions are released, holding memory to at most
				// three decoded CGs.
				for(int i=0; i<cgviewBitmaps.length; i++){
					if(!flag[i])
						cgviewBitmaps[i] = null;
				}
				cgViewCount = 0;
			} catch (OutOfMemoryError e){
				// On out-of-memory the viewer is hidden, both arrays are dropped and a collection
				// is requested before returning to the grid.
				LogUtil.log(""+e);
				Toast.makeText(context, "メモリが足りません", 
						Toast.LENGTH_SHORT).show();
				viewFlipper.setVisibility(View.INVISIBLE);
				cgviewBitmaps=null;cgviewFiles=null;
				System.gc();
				phase = PTickCGList;
				return false;
			}
			return true;
		}

		/**
		 * Backs the grid with one CGMode per album entry in entry order, so a grid position is
		 * also the album entry index used for flag lookups; the mask for locked entries is loaded
		 * and scaled once here.
		 */
		private class GridCGModeAdapter extends BaseAdapter {
			private Context context;
			private List<CGMode> list;
			private Bitmap maskBitmap;

			public GridCGModeAdapter(Context context) {
				this.context = context;
				list = new ArrayList<CGMode>();
				Bitmap bitmap = ((Avg)context).tstorage.loadImage(ImagePath+MaskPartsFileName+ImageExt);
				maskBitmap = TCanvas.scalingBitmap(bitmap, ((Avg)context).tScreenStatus.magnification);
			}

			public int getCount() {
				return list.size();
			}

			public Object getItem(int position) {
				return list.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			// an entry is enabled when at least one of its CGs is unlocked
			public boolean isEnabled(int position){
				try{
					// Entries without a thumbnail name, and positions outside the list, count as
					// disabled.
					CGMode cgmode = (CGMode)getItem(position);
					if(cgmode.getItem()==null)
						return false;
					int end = ((Avg)context).albumdata.getAlbumItemIndex(position);
					boolean flag=false;
					for(int i = 0;i<end;i++){
						if((((Avg)context).globaldata.flags.getAlbumFlag(((Avg)context).albumdata.getAlbumGlobalIndex(position, i)))){
							flag=true;
							break;
						}
					}
					return flag;
				} catch (IndexOutOfBoundsException e) {
					return false;
				}
			}

			/**
			 * Unlocked entries show their labelled thumbnail, locked ones the shared mask, and
			 * nameless ones an empty view; convertView is reused except in that last case, where a
			 * new padded view is returned.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				CGMode cgmode = (CGMode)getItem(position);
				ImageView imageView;
				if (convertView == null) {
					imageView = new ImageView(context);
					imageView.setPadding(8, 8, 8, 8);
				}
				else {
					imageView = (ImageView)convertView;
				}
				if(isEnabled(position))
					imageView.setImageBitmap(cgmode.getBitmap());
				else {
					if(cgmode.getItem()!=null)
						imageView.setImageBitmap(maskBitmap);
					else{
						imageView= new ImageView(context);
						imageView.setPadding(8, 8, 8, 8);
					}
				}

				return imageView;
			}

			public void addItem(String item,int index) {
				list.add(new CGMode(item,index));
			}

			public void clearItem(){
				list.clear();
			}
		}

		/**
		 * Holds one grid entry's name and its thumbnail, loaded, scaled by the screen
		 * magnification and labelled with the entry's unlocked/total count when constructed; a
		 * null name leaves the bitmap null.
		 */
		public class CGMode {
			private Bitmap bitmap;
			private String item;

			public CGMode(String item,int index){
				this.item=item;
				if(item!=null){
					bitmap = ((Avg)context).tstorage.loadImage(ImagePath+item+ImageExt);
					bitmap = TCanvas.scalingBitmap(bitmap, ((Avg)context).tScreenStatus.magnification);
					// A thumbnail that fails to load falls back to the mask image.
					if(bitmap==null)
					{
						bitmap = ((Avg)context).tstorage.loadImage(ImagePath+MaskPartsFileName+ImageExt);
						bitmap = TCanvas.scalingBitmap(bitmap, ((Avg)context).tScreenStatus.magnification);
					}
					// the thumbnail has to be mutable to draw the counter on it
					if(!bitmap.isMutable()){
						Bitmap tempbitmap=bitmap;
						// Drawing needs a mutable bitmap; if the ARGB_8888 copy returns null, a
						// 16-bit RGB_565 copy is tried instead.
						bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
						if(bitmap == null)
							bitmap = tempbitmap.copy(Bitmap.Config.RGB_565, true);
					}

					// draw "unlocked/total" of this entry onto the thumbnail
					try{
						Canvas c1 = new Canvas(bitmap);

						int offset=0,count=0;
						int end = ((Avg)context).albumdata.getAlbumItemIndex(index);
						// global flag index of the first CG of this entry
						for(int i=0;i<index;i++){
							offset += ((Avg)context).albumdata.getAlbumItemIndex(i);
						}
						for(int i=0;i<end;i++){
							if(((Avg)context).globaldata.flags.getAlbumFlag(offset+i)) count++;
						}
						// offset is the sum of CG counts of earlier entries, so entry 2 after
						// entries of 3 and 2 CGs reads flags 5 onward; top is the font's height
						// above the baseline, so the text starts about 2 pixels below the top
						// edge.
						int top = Math.abs(new Float(fontMetrics.top).intValue());
						textPaint.setStrokeWidth(2);
						textPaint.setColor(Color.BLACK);
						textPaint.setStyle(Paint.Style.STROKE);

						// A black stroked copy one pixel right and down is drawn first and the
						// white fill over it, outlining the counter; textPaint is shared, so it is
						// left in fill style afterwards.
						c1.drawText(String.valueOf(count)+"/"+end, 3, 3+top, textPaint);

						textPaint.setStrokeWidth(0);
						textPaint.setColor(Color.WHITE);
						textPaint.setStyle(Paint.Style.FILL);
						c1.drawText(String.valueOf(count)+"/"+end, 2, 2+top, textPaint);
					}
					catch(Exception e){
						// A drawing failure is only logged, leaving the thumbnail without its
						// counter.
						LogUtil.log(e.toString());
					}
				}
			}

			public String getItem(){
				return item;
			}

			public Bitmap getBitmap(){
				return bitmap;
			}
		}
}
