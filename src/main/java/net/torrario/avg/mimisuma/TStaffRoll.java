/*
 * Scrolls the lines stored as "staff" up the screen in the PStaffRollTick phase. start loads them
 * and switches phase, or falls back via setInitScriptTick if none exist. Each tick moves the roll
 * 2 pixels until it ends, then waits for DPAD_CENTER, while a long press skips at any time. count
 * of -1 means inactive, and render draws only otherwise.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;

import java.util.List;

public class TStaffRoll {
	
	private Context context;
	private List<String> list;
	private int count;
	private int pitch = 30;
	private int fontPitch = 24;
	private int fontColor = 0xffffffff;
	private int bgColor = 0xff000000;
	
	public TStaffRoll(Context c, int fontColor){
		context = c;
		this.fontColor = fontColor;
		count = -1;
	}
	
	public void destroy(){
		
	}
	
	public void start(int fontColor){
 		list = ((Avg)context).tstorage.loadText("staff");
 		if (list == null) {
 			((Avg)context).setInitScriptTick();
 			return;	
 		}
 		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
 		count = 0;
 		this.fontColor = fontColor;
 		((Avg)context).setPhase(TStatus.PStaffRollTick);
	}
	
	public void tick(TKey key){
		if (key.getStatus() == TKey.S_LongPress){
			key.clear();
			key.clearKeyCode();
			count = -1;
			((Avg)context).setPhase(TStatus.PScriptStart);
		}else{
			// The roll ends when the last line reaches about mid-screen: 10 lines on a 480-high
			// canvas give 300 + (480 + 24 - 60)/2 = 522.
			int curMaxY = list.size()*pitch + 
			(((Avg)context).tScreenStatus.canvasHeight + fontPitch - pitch*2)/2;
			if (count < curMaxY){
				((Avg)context).tcanvas.setRenewFlag();
				count +=2;
				key.clearKeyCode();	// 流れ終わる前のタップは捨てる
			}else if(key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER){
				key.clear();
				key.clearKeyCode();
				count = -1;
				((Avg)context).setPhase(TStatus.PScriptStart);
			}
		}
	}
	
	public boolean render(Canvas cv){
		if (count >= 0){
			for (int i=0; i<list.size() ; i++){
				int y = ((Avg)context).tScreenStatus.canvasHeight - count + pitch*i;
				if (y >= -fontPitch){
					// Later lines lie lower still, so drawing stops at the first one below the
					// canvas.
					if (y >= ((Avg)context).tScreenStatus.canvasHeight) return true;
					((Avg)context).tMessage.meswin.centeringChars(cv, list.get(i), ((Avg)context).tScreenStatus.canvasWidth/2, y, fontColor);
				}
			}
			return true;
		}else{
			return false;
		}
	}
	public void hide(){
		count = -1;
	}
}
