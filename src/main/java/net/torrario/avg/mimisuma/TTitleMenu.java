/*
 * Runs the title screen: it builds the menu buttons and title music from an XML resource, advances
 * a phase state machine once per tick, and draws the background, trial logo and enabled buttons.
 * start or restart must be called before tick does anything, because they load the background,
 * reset per-game data and set the first phase. On the first pass that phase scans the required
 * data files and may hand control to the downloader; after that it plays the title BGM and routes
 * touch input to the chosen menu action. The CG, BGM and memory sub-screens get their own phases
 * and hand control back when their tick returns false. Menu enable flags kept in the shared global
 * data decide which buttons are drawn and which can be hit.
 */
package net.torrario.avg.mimisuma;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu {

	public static final int MenuStart = 0;
	public static final int MenuContinue = 1;
	public static final int MenuCGMode = 2;
	public static final int MenuBGMMode = 3;
	public static final int MenuMemoryMode = 4;
	public static final int MenuConfig = 5;
    public static final int MenuSite = 6;
	public static final int MenuEnd = 7;
	
	public static final int MenuBufferCount = 8;
	
	public static final int ModeNormal = 0;
	public static final int ModeMemoryMode = 1;
	
	private static final int PNone = 0;
	private static final int PInitialize = 1;
	private static final int PCheckDownLoad = 2;
	private static final int PCheckDownLoadWait = 3;
	private static final int PLoadBGM = 4;
	private static final int PTick = 5;
	private static final int PTickCGMode = 6;
	private static final int PTickBGMMode = 7;
	private static final int PTickMemoryMode = 8;
	private static final int PEnd = 9;
	
	private TMenu[] items;
	
	private Bitmap bg;
	private Bitmap trialLogo;
	private String bgm;
	private Context context;
	private TVIEW tview;
	private int selected;
	private int phase;
    private int mode;		//0:通常 1:直接メモリモード
    
    private boolean downloadChecked = false;
    
    /**
     * Maps a Menu* index to its label, for example 2 gives "CGMode"; any value of 8 or more gives
     * null.
     */
    public String getFlagName( int flag ) {
    	String[] names = {	"Start", "Continue", "CGMode", "BGMMode", "MemoryMode", "Config", "Site", "End" };
    	if( flag < names.length ) {
    		return names[ flag ];
    	} else {
    		return null;
    	}
    }

	/**
	 * Parses xml_titlemenu in document order. Each known tag's text becomes the menu slot of the
	 * same name, and the bgm tag's text becomes the title track. Unknown tags are skipped, and so
	 * are slots whose tag is absent, which stay null. An IO or parse error ends parsing quietly
	 * with whatever was read so far, and the parser is closed in finally either way.
	 */
	TTitleMenu(Context context)
	{
		bg = null;
		trialLogo = null;
		this.context = context;
		phase = PNone;
		tview = new TVIEW();
		items = new TMenu[MenuBufferCount];
		
		XmlResourceParser xml = context.getResources().getXml( R.xml.xml_titlemenu );
		try{
			int eventType = xml.getEventType();
			

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if( xml.getName().equals("start") ) {
	                    setTMenu( MenuStart, xml.nextText() );
	                } else if( xml.getName().equals("continue") ) {
	                	setTMenu( MenuContinue, xml.nextText() );
	                } else if( xml.getName().equals("cgmode") ) {
	                	setTMenu( MenuCGMode, xml.nextText() );
	                } else if( xml.getName().equals("bgmmode") ) {
	                	setTMenu( MenuBGMMode, xml.nextText() );
	                } else if( xml.getName().equals("memorymode") ) {
	                	setTMenu( MenuMemoryMode, xml.nextText() );
	                } else if( xml.getName().equals("config") ) {
	                	setTMenu( MenuConfig, xml.nextText() );
	                } else if( xml.getName().equals("site") ) {
	                	setTMenu( MenuSite, xml.nextText() );
	                } else if( xml.getName().equals("end") ) {
	                	setTMenu( MenuEnd, xml.nextText() );
	                } else if( xml.getName().equals("bgm") ) {
	                	bgm = xml.nextText();
	                }
				}
				eventType = xml.next();
			}
		}catch(IOException e){
		}catch(XmlPullParserException e){
		}finally{
			xml.close();
		}
	}
	
	/**
	 * The data string has the form "image,x,y,enabled". For example "btn,40,300,true" loads image
	 * "btn" at (40,300) and turns the slot's title flag on; any text other than exactly "true"
	 * turns it off. Fewer than four fields, or a non-numeric x or y, throws here, and the
	 * constructor's catches do not handle that.
	 */
	private void setTMenu( int no, String data ) {
		String[] names = data.split(",");
		items[ no ] = new TMenu( ((Avg) context).tstorage.loadImage( names[0] ), Integer.parseInt( names[1] ), Integer.parseInt( names[2] ) );
		((Avg) context).globaldata.flags.setTitleMenuFlag( no, names[3].equals( "true") );
	}
	
	/**
	 * Unlike restart, this also resets the cursor, page and selection and stores the entry mode,
	 * so a memory-mode entry is honoured on the first PTick.
	 */
	public void start( int mode )
	{
		tview.cursor = 0;
		tview.page = 0;
		selected = -1;
		this.mode = mode;
		
		initialize();
	}
	
	public void restart()
	{
		initialize();
	}
	
	/**
	 * Picks the background by a global flag when the settings ask for it, for example flag value 3
	 * loads "title3". The trial logo is loaded only once per instance. Audio is stopped, global
	 * data is saved, and the memory-mode target, local script, local flags and log are all reset
	 * before phase becomes PInitialize.
	 */
	public void initialize()
	{
		if( ((Avg) context).settings.TitleBgFlagNumUse ) {
			int flag = ((Avg) context).globaldata.flags.getGlobalFlag( ((Avg) context).settings.TitleBgFlagNum );
			bg = ((Avg) context).tstorage.loadImage( "title" + flag );
		} else {
			bg = ((Avg) context).tstorage.loadImage( "title" );
		}
		if( trialLogo == null ) {
			trialLogo = ((Avg) context).tstorage.loadImage( "tryal" );
		}
		
		((Avg) context).tmediaplayer.stopall( true );
		((Avg) context).tstorage.saveGlobalData();
		
		tview.visible = true;
		((Avg) context).setGameMenuEnabled( false );
		((Avg) context).memoryScriptFile = null;
		((Avg) context).memoryLabelName = null;
		((Avg) context).localdata.script.initialize();
		((Avg) context).localdata.flags.initialize();
		((Avg) context).tlog.clear();
		
		phase = PInitialize;
	}
	
	public void hide()
	{
		if( tview != null ) {
			tview.visible = false;
		}
	}
	
	/**
	 * Does nothing while the save/load screen is visible, so that screen gets the input and the
	 * phase stays frozen.
	 */
	public void tick( TKey key )
	{
		if( ((Avg) context).tSaveLoad.getVisible() ) {
			return;
		}
		
		switch( phase )
		{
		case PInitialize:
			((Avg) context).tcanvas.setWipe( 2, null, 0 );
			
			// The file check runs only on the first PInitialize of this instance; later restarts
			// go straight to playing the BGM.
			if( downloadChecked ) {
				phase = PLoadBGM;
				
			} else {
				phase = PLoadBGM;
				
				boolean bought = ((Avg) context).authentication.bought;
				
				// Scans "file" tags when the game is bought and "trial" tags otherwise. The first
				// listed file that tstorage reports missing resets the downloaded status to 0 and
				// stops the scan.
				XmlResourceParser xml = context.getResources().getXml( R.xml.xml_downloadfiles2 );
				try{
					int eventType = xml.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if( eventType == XmlPullParser.START_TAG ) {
							String filename = null;
							
							if( bought ) {
								if( xml.getName().equals("file") ) {
									filename = xml.nextText();
								}
							} else {
								if( xml.getName().equals("trial") ) {
									filename = xml.nextText();
								}
							}
							
							if( filename != null ) {
								if( !((Avg) context).tstorage.checkFile( filename ) ) {
									((Avg) context).globaldata.environment.setDownloadedFiles( 0 );
									break;
								}
							}
						}
						//XML情報を取り出す
						eventType = xml.next();
					}
				}catch(IOException e){
				}catch(XmlPullParserException e){
				}finally{
					xml.close();
				}
				
				// Whether the downloader is started depends on the stored status: when bought, any
				// value other than 2 starts it; in trial, only 0 does. Otherwise the phase stays
				// PLoadBGM as set above.
				int status = ((Avg) context).globaldata.environment.getDownloadedFiles();
				if( bought ) {
					if( status != 2 ) {
						((Avg) context).tDownloadFiles2.start(true);
						phase = PCheckDownLoad;
					}
				} else {
					if( status == 0 ) {
						((Avg) context).tDownloadFiles2.start(false);
						phase = PCheckDownLoad;
					}
				}
				
				downloadChecked = true;
			}
			break;
			
		case PCheckDownLoad:
			if( !((Avg) context).tDownloadFiles2.isBusy() ) {
				// A broken-off download shows a dialog and sets phase to -1, which no case
				// matches, so tick idles until the dialog's OK or cancel listener sets PEnd.
				if( ((Avg) context).tDownloadFiles2.getResult() == TDownloadFiles2.ResultBreak ) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context );
			        alertDialogBuilder.setMessage("処理を中断しました\nゲームを終了します");
			        alertDialogBuilder.setPositiveButton("確認",
			            new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog,int which) {
			            		phase = PEnd;
			            	}
			            }
			        );
			        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							phase = PEnd;
						}
			        });
			        alertDialogBuilder.setCancelable( true );
			        
			        alertDialogBuilder.create().show();
			        phase = -1;
			        
				} else {
					phase = PLoadBGM;
				}
			}
			break;
			
		// Plays the title BGM on channel 0 as a loop, then waits for input. CG mode goes back to
		// PTick without reaching here, while BGM mode and memory mode return here so the title
		// track starts again.
		case PLoadBGM:
			((Avg) context).tmediaplayer.play( 0, bgm, true, 0 );
			phase = PTick;
			break;
			
		case PTick:
			// A memory-mode entry opens the memory screen at once and drops back to normal mode,
			// so returning from it shows the ordinary title menu.
			if( mode == ModeMemoryMode ) {
				mode = ModeNormal;
				((Avg) context).tmemorymode.show();
				phase = PTickMemoryMode;
			} else {
				if( key.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
					((Avg) context).avgFinish();
					
				} else {
					// keyAction returns -1 unless a tap lands on a focused button; -1 matches no
					// case below, so nothing happens.
					int selected = keyAction( key );
					switch( selected ) {
					// Leaving for a new game stops the title BGM, drops the background, hides this
					// view, clears the script and a black wipe, then passes control to the
					// script-start phase of the owning activity.
					case MenuStart:
	    				((Avg) context).tmediaplayer.stop( 0, true );
	    				bg = null;
	    				tview.visible = false;

	    				((Avg) context).cleanScript();
	    		    	
	    				((Avg) context).tcanvas.loadBGColor( 0xFF000000 );
	    				((Avg) context).tcanvas.setWipe( 2, null, 0 );
	    				
	    				((Avg) context).setPhase( TStatus.PScriptInitialStart );
						break;
						
					// The load screen is given PTitleTick, presumably to return to, and its
					// visibility makes tick skip work in the meantime.
					case MenuContinue:
						((Avg) context).tSaveLoad.showLoad(TStatus.PTitleTick);
						break;
						
					case MenuCGMode:
						((Avg) context).tcgmode.show();
						phase = PTickCGMode;
						break;
						
					case MenuBGMMode:
						((Avg) context).tbgmmode.show();
						phase = PTickBGMMode;
						break;
						
					case MenuMemoryMode:
						((Avg) context).tmemorymode.show();
						phase = PTickMemoryMode;
						break;
						
					case MenuConfig:
						((Avg) context).tconfig.show();
						break;
					    
						case MenuSite:
							showPurchaseDialog();
							break;
					    
					case MenuEnd:
						((Avg) context).avgFinish();
					}
				}
			}
			break;
			
		case PTickCGMode:
			if( !((Avg) context).tcgmode.tick( key ) ) {
				phase = PTick;
			}
			break;
			
		case PTickBGMMode:
			if( !((Avg) context).tbgmmode.tick( key ) ) {
				phase = PLoadBGM;
			}
			break;
			
		// When the memory screen closes, a chosen scene, shown by memoryScriptFile having been
		// set, hands over to script memory playback. Otherwise the title BGM is replayed.
		case PTickMemoryMode:
			if( !((Avg) context).tmemorymode.tick( key ) ) {
				if( ((Avg) context).memoryScriptFile != null ) {
					((Avg) context).setPhase( TStatus.PScriptMemoryStart );
					bg = null;
					tview.visible = false;
				} else {
					phase = PLoadBGM;
				}
			}
			break;
			
		case PEnd:
			((Avg) context).avgFinish();
			break;
		}
		
		// The back key is consumed after each tick, so later handlers in the same frame do not act
		// on it again.
		if( key.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			key.setKeyCode( KeyEvent.KEYCODE_UNKNOWN );
		}
	}
	
	/**
	 * Turns touch states into a menu choice, using focus to carry state from touch-down to
	 * release. Every loop skips null slots and slots whose title flag is off.
	 */
	private int keyAction( TKey key )
	{
		int ret = -1;
		
		switch (key.getStatus())
		{
		// Touch-down focuses only the first enabled, visible button under the point.
		case TKey.S_Down:
			{
				TPoint point = key.getDownPoint();
				for( int u=0; u<items.length; u++ ) {
					if( items[ u ] != null ) {
						if( ((Avg) context).globaldata.flags.getTitleMenuFlag( u ) ) {
							if( point != null ) {
								if( items[ u ].checkPos( point.x, point.y ) ) {
									items[ u ].setFocused( true );
									break;
								}
							}
						}
					}
				}
			}
			break;
			
   		// Any tap returns the focused enabled button; if several were focused, the highest index
   		// wins. Focus is cleared on all enabled buttons, and the key is cleared so the tap is not
   		// used twice.
   		case TKey.S_SingleTap:
   		case TKey.S_DoubleTap:
   		case TKey.S_LongTap:
   			{
   				for( int u=0; u<items.length; u++ ) {
   					if( items[ u ] != null ) {
   						if( ((Avg) context).globaldata.flags.getTitleMenuFlag( u ) ) {
   							if( items[ u ].getFocused() ) {
   								ret = u;
   							}
   							items[ u ].setFocused( false );
   						}
   					}
   				}
   				//clear
   				key.clear();
   				key.clearKeyCode();
   			}
			break;
			
   		// A fling never selects: it drops focus on every enabled button, and the key is cleared
   		// when the start point lies on a button.
   		case TKey.S_Fling:
   			{
   				TPoint point = key.getDownPoint();
   				for( int u=0; u<items.length; u++ ) {
   					if( items[ u ] != null ) {
   						if( ((Avg) context).globaldata.flags.getTitleMenuFlag( u ) ) {
   							if( point != null ) {
   								if( items[ u ].checkPos( point.x, point.y ) ) {
   	   								//clear
   	   								key.clear();
   	   								key.clearKeyCode();
   	   							}
   							}
   							items[ u ].setFocused( false );
   	   					}
   					}
   				}
   			}
			break;
			
   		// While dragging, a button keeps focus only while both the start point and the current
   		// point are inside it, so sliding off cancels the press and sliding back restores it.
   		case TKey.S_Move:
   		case TKey.S_LongMove:
   			{
   				TPoint down = key.getDownPoint();
   				TPoint current = key.getCurrentPoint();
   				for( int u=0; u<items.length; u++ ) {
   					if( items[ u ] != null ) {
   						if( ((Avg) context).globaldata.flags.getTitleMenuFlag( u ) ) {
			   				if( down != null && current != null ) {
								if( items[ u ].checkPos( down.x, down.y ) && items[ u ].checkPos( current.x, current.y ) ) {
									items[ u ].setFocused( true );
								} else {
									items[ u ].setFocused( false );
								}
							} else {
								items[ u ].setFocused( false );
							}
   						}
   					}
   				}
   			}
			break;
		}
		
		return ret;
	}
	
	/**
	 * With no background, for example after a new game has started, the screen is cleared to
	 * black. The trial logo is drawn only when the game is not bought.
	 */
	public void render(Canvas canvas)
	{
		if( tview.visible ) {
			if( bg != null ) {
				TF.drawBitmap( canvas, bg, 0, 0 );
			} else {
				canvas.drawRGB( 0, 0, 0 );
			}

			if( trialLogo != null ) {
				if( !((Avg) context).authentication.bought ) {
					TF.drawBitmap( canvas, trialLogo, ((Avg) context).settings.trialLogoX, ((Avg) context).settings.trialLogoY );
				}
			}
			
			for( int u=0; u<items.length; u++ ) {
				if( items[ u ] != null ) {
					if( ((Avg) context).globaldata.flags.getTitleMenuFlag( u ) ) {
						items[ u ].render( canvas );
					}
				}
			}
		}
	}
	
	/**
	 * A button whose image holds two frames side by side: the left half is the normal state and
	 * the right half the focused state.
	 */
	class TMenu
	{
		private Bitmap image;
		private int x, y;
		private boolean visible;
		private boolean focus;
		
		TMenu( Bitmap image, int x, int y )
		{
			this.image = image;
			this.x = x;
			this.y = y;
			this.visible = true;
			this.focus = false;
		}
		
		/**
		 * For example, a 200x60 image gives w=100. The normal frame takes source x 0..100, the
		 * focused frame x 100..200, and either is drawn into (x, y, x+100, y+60).
		 */
		public void render(Canvas canvas)
		{
			if( image != null ) {
				if( visible ) {
					int w = image.getWidth() / 2;
					int h = image.getHeight();
	
					int x1 = 0;
					int x2 = 0 + w;
					
					if( focus ) {
						x1 += w;
						x2 += w;
					}
					
					canvas.drawBitmap( image, new Rect(x1, 0, x2, h), new Rect(x, y, x + w, y + h), null );
				}
			}
		}
		
		public void setPos( int x, int y )
		{
			this.x = x;
			this.y = y;
		}
		
		public int getX()
		{
			return x;
		}
		
		public int getY()
		{
			return y;
		}
		
		/**
		 * Hit-tests against one frame's width, half the image width, with left and top edges
		 * inclusive and right and bottom edges exclusive. A button with no image never hits.
		 */
		public boolean checkPos( int xx, int yy )
		{
			if( getVisible() ) {
				if( x <= xx && xx < x + image.getWidth() / 2 ) {
					if( y <= yy && yy < y + image.getHeight() ) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		public void setVisible( boolean visible )
		{
			this.visible = visible;
		}
		
		public boolean getVisible()
		{
			return ( visible && ( image != null ) );
		}
		
		/**
		 * A wipe is requested only when focus actually changes, so repeated move events with the
		 * same result do not keep asking for a redraw.
		 */
		public void setFocused( boolean focus )
		{
			if( this.focus != focus ) {
				((Avg) context).tcanvas.setWipe( 1, null, 0 );
			}
			this.focus = focus;
		}
		
		/**
		 * A button with no image never reports focus, so it can never be returned as a tap
		 * selection.
		 */
		public boolean getFocused()
		{
			return ( focus && ( image != null ) );
		}
	}
	
	class TVIEW
	{
		boolean visible;
		int cursor;
		int page;
	}
    
    /**
     * The positive button opens the store URL and the neutral button opens the buy URL, both in a
     * new task. Closing or cancelling does nothing.
     */
    public void showPurchaseDialog() {
    	AlertDialog.Builder dialog = new AlertDialog.Builder( context );
        dialog.setIcon( R.drawable.icon );
        dialog.setTitle( ((Avg) context).getStoreDlgMessage(0) );
        dialog.setPositiveButton( ((Avg) context).getStoreDlgMessage(2),
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,int which) {
        			try {
        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg) context).getStoreURL()));
        				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				((Avg) context).startActivity( intent );
        			} catch (ActivityNotFoundException e) {
        			}
        		}
        	}
        );
        dialog.setNeutralButton( ((Avg) context).getStoreDlgMessage(3),
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,int which) {
        			try {
        				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg) context).getBuyURL()));
        				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				((Avg) context).startActivity( intent );
        			} catch (ActivityNotFoundException e) {
        				AlertDialog.Builder dialog2 = new AlertDialog.Builder( context );
        		        dialog2.setIcon( R.drawable.icon );
        		        dialog2.setMessage(R.string.store_execute_error_dialog_message);
        		        
        		        dialog2.setPositiveButton( R.string.store_execute_error_dialog_close,
        		        	new DialogInterface.OnClickListener() {
        		        		public void onClick(DialogInterface dialog,int which) {
        		        			showPurchaseDialog();
        		        		}
        		        	}
        		        );
        		        dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showPurchaseDialog();
							}
        		        });
        		        dialog2.setCancelable( true );
        		        dialog2.create().show();
        			}
        		}
        	}
        );
        dialog.setNegativeButton( R.string.purchase_dialog_close,
           	new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog,int which) {
           		}
           	}
        );
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
        });
        dialog.setCancelable( true );
        dialog.create().show();
    }
}
