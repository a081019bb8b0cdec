/*
 * Shows a choice menu as a full-screen overlay view and turns touch gestures into a chosen index.
 * makeSelect builds one captioned image per TScript.Select entry, stacked vertically, and shows
 * the view. Each tick passes the TKey through keyAction, and a completed tap's focused index goes
 * to tScript.decidedSelectMenu. The items array is shared by input and drawing, and both draw
 * paths skip it once it is null. Positions stay in unscaled canvas coordinates and are scaled by
 * tScreenStatus.magnification only when drawn.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class TSelect extends View {
	private Context context;
	private boolean visible;
	private SelectCaptionImage[] items;
	
	public TSelect(Context c)	{
		super(c);
		context = c;
		((Avg)c).addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		this.setVisibility(View.INVISIBLE);
	}
	
	public void makeSelect(TScript.Select[] select){
		//選択肢画像の作成
		items = new SelectCaptionImage[select.length];
		// Spacing shrinks as choices grow but never drops below SelectPitch: 3 choices give 190/3
		// = 63, while 6 give 31, raised to 38. A zero-length array throws ArithmeticException
		// here.
		int pitch = 190/select.length;
		if (pitch < SelectCaptionImage.SelectPitch) pitch = SelectCaptionImage.SelectPitch;
		// Centres the stack on SelectCenter: with 3 choices at pitch 63, startY = 180 - (2*63 +
		// 20)/2 = 107, so the tops are 107, 170 and 233.
		int startY = SelectCaptionImage.SelectCenter - ((select.length-1)*pitch + 20)/2;
		for (int i=0; i<items.length; i++) items[i] = new SelectCaptionImage(context, startY+pitch*i, select[i].caption, select[i].enabled);
		// Key state is cleared after showing, so input left from before the menu is not read as a
		// choice.
		this.setVisible(true);
		//キーフラグをクリアする。
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
	}
	
	public void destroy(){
		items = null;
		this.setVisible(false);
	}
	
	public void setVisible(boolean b){
		visible = b;
		if (b) this.setVisibility(View.VISIBLE);
		else this.setVisibility(View.INVISIBLE);
		this.invalidate();
	}
	public boolean getVisible(){
		return visible;
	}
	public void tick(TKey key){
		int i = keyAction(key);
		// Items are dropped before the script is told, so the menu stops drawing once the decision
		// is passed on.
		if (i != -1){
			items = null;
			((Avg)context).tScript.decidedSelectMenu(i);
		}
	}
	
	private int keyAction(TKey key){
		int status = key.getStatus();
		// A press focuses the first item whose hit box holds the down point; checkPos rejects
		// disabled items, so they never take focus.
		if (status == TKey.S_Down){
			TPoint pos = key.getDownPoint();
			for (int i=0; i<items.length; i++){
				if (items[i] != null){
					if (pos != null && items[i].checkPos(pos.x, pos.y)) {
						items[i].setFocused(true);
						break;
					}
				}
			}
		}else if (status==TKey.S_SingleTap || status==TKey.S_DoubleTap || status==TKey.S_LongTap){
			//項目選択が完了したので、現時点でフォーカスされているための項目を取得する。
			int targetItem = -1;
			// The last focused item wins if several are; every item is unfocused, and -1 comes
			// back when none was focused, so a tap outside the items decides nothing.
			for (int i=0; i<items.length; i++){
				if (items[i] != null) {
					if (items[i].getFocused()) targetItem = i;
					items[i].setFocused(false);
				}
			}
			key.clear();
			key.clearKeyCode();
			//選択された項目を返す。
			return targetItem;
		}else if (status == TKey.S_Move || status == TKey.S_LongMove){
			// An item stays focused only while both the down point and the current point lie
			// inside it, so sliding off an item drops it before release.
			TPoint down = key.getDownPoint();
			TPoint current = key.getCurrentPoint();
			for (int i=0; i<items.length; i++){
				if (items[i] != null) {
					if (down != null && current != null){
						if (items[i].checkPos(down.x, down.y) && items[i].checkPos(current.x, current.y)){
							items[i].setFocused(true);
						}else{
							items[i].setFocused(false);
						}
					}else{
						items[i].setFocused(false);
					}
				}
			}
		}else if (status == TKey.S_Fling){
			// A fling never selects: every item loses focus, and the key is cleared when the fling
			// began on an enabled item.
			TPoint pos = key.getDownPoint();
			for (int i=0; i<items.length; i++){
				if (items[i] != null) {
					if (pos != null && items[i].checkPos(pos.x, pos.y)) {
						//選択肢の選択をキャンセルする。
						key.clear();
						key.clearKeyCode();
					}
					items[i].setFocused(false);
				}
			}
		}
		return -1;
	}
	
	@Override
	protected void onDraw(Canvas cv){
		super.onDraw(cv);
		if (visible){
			if (items != null && ! (((Avg)context).isMesOffFlag())){
			for (int i=0; i<items.length; i++) if (items[i] != null) {
				items[i].render(context, cv);
			}
			}
		}
	}
	
	public void renderSelectView(Canvas canvas){
		if (visible){
			if (items != null && ! (((Avg)context).isMesOffFlag())){
			((Avg)context).tSelect.setDrawingCacheEnabled(false);
			((Avg)context).tSelect.setDrawingCacheEnabled(true);
			// Switching the drawing cache off then on discards the old cache, so this call renders
			// the view afresh; its surface rectangle is then stretched over the whole target
			// canvas.
			Bitmap bitmap = ((Avg)context).tSelect.getDrawingCache();
			int left = ((Avg)context).tScreenStatus.left;
			int top = ((Avg)context).tScreenStatus.top;
			int right = ((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth;
			int bottom = ((Avg)context).tScreenStatus.top + ((Avg)context).tScreenStatus.surfaceHeight;
			Rect srcRect = new Rect(left,top,right,bottom);
			int dWidth = canvas.getWidth();
			int dHeight = canvas.getHeight();
			Rect dstRect = new Rect(0,0,dWidth,dHeight);
			canvas.drawBitmap(bitmap, srcRect, dstRect, null);
			}
		}
	}

	class SelectCaptionImage{
		private static final int SelectPitch = 38;
		private static final int SelectCenter = 180;
		private static final int FontSize = 20;
		private static final int BackGroundColor = 0x80000000; 
		private static final int EnabledFrameColor = 0xffffffff; 
		private static final int DisabledFrameColor = 0xff808080; 
		private static final int FocusedFrameColor = 0xffffff00; 
		private static final int EnabledFontColor = 0xffffffff; 
		private static final int DisabledFontColor = 0xff808080; 
		private Context context;
		private String caption;
		private boolean enabled;
		private boolean focused;
		private int left;
		private int top;
		
		private Paint textPaint;
		
		private Canvas canvasUnfocused;
		private Canvas canvasFocused;
		private Bitmap bitmapUnfocused;
		private Bitmap bitmapFocused;
		
		private SelectCaptionImage(Context c, int top, String caption, boolean enabled){
			context = c;
			this.caption = caption;
			this.top = top;
			this.enabled = enabled;
			focused = false;
			// Bitmaps are copied as mutable because a Canvas can only draw into a mutable bitmap.
			// Disabled items use the same image for both states, so focus does not change their
			// look.
			bitmapUnfocused = BitmapFactory.decodeResource(c.getResources(), enabled ? R.drawable.select0 : R.drawable.select2).copy(Bitmap.Config.ARGB_8888, true);
			bitmapFocused = BitmapFactory.decodeResource(c.getResources(), enabled ? R.drawable.select1 : R.drawable.select2).copy(Bitmap.Config.ARGB_8888, true);
			canvasUnfocused = new Canvas(bitmapUnfocused);
			canvasFocused = new Canvas(bitmapFocused);
			left = (((Avg)context).tScreenStatus.canvasWidth - this.bitmapUnfocused.getWidth())/2;
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(FontSize);
			textPaint.setColor(enabled ? EnabledFontColor : DisabledFontColor);
			textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
			textPaint.setTextAlign(Paint.Align.CENTER);
			int offset = 12;
			if (TCanvas.isKindle()) offset += textPaint.getFontMetrics().bottom + 0.5f;
			// Text is centred horizontally; subtracting the negative font-metrics top puts the
			// glyph tops offset pixels below the image top.
			canvasUnfocused.drawText(caption, 0, caption.length(), canvasUnfocused.getWidth()/2, offset-textPaint.getFontMetrics().top, textPaint);
			canvasFocused.drawText(caption, 0, caption.length(), canvasFocused.getWidth()/2, offset-textPaint.getFontMetrics().top, textPaint);
		}
		
		private void render(Context c, Canvas cv){
			Bitmap bitmap = focused ? bitmapFocused : bitmapUnfocused;
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			bd.setAntiAlias(true);
			// With magnification 2, a 300-wide image and surfaceWidth 800 at left 0, width is 600
			// and x is 100.
			int width = (int)(bitmap.getWidth()*((Avg) context).tScreenStatus.magnification);
			int height = (int)(bitmap.getHeight()*((Avg) context).tScreenStatus.magnification);
			int x = ((Avg)context).tScreenStatus.left + (((Avg)context).tScreenStatus.surfaceWidth - width)/2;
			int y = ((Avg)context).tScreenStatus.top + (int)(top*((Avg) context).tScreenStatus.magnification);
			bd.setBounds(x, y, x+width, y+height);
			bd.draw(cv);
		}
		
		/**
		 * Compares unscaled left, top and image size, so callers must pass canvas-space points;
		 * disabled items never match.
		 */
		private boolean checkPos(int x, int y){
			if (enabled && x >= left && x < left + canvasUnfocused.getWidth() &&
					y >= top && y < top + canvasUnfocused.getHeight()) return true;
			return false;
		}
		
		private void setEnabled(boolean b){
			enabled = b;
		}
		private boolean getEnabled(){
			return enabled;
		}
		private void setFocused(boolean b){
			focused = b;
		}
		private boolean getFocused(){
			return focused;
		}
	}
}
