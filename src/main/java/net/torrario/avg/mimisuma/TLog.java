/*
 * Manages a translucent log panel laid over the surface area of an AbsoluteLayout: a list of at
 * most 100 messages, each with an optional voice name, and a close button. Showing and hiding run
 * through a phase machine that tick advances. show adds the panel, two ticks later show1 starts a
 * slide-in, and its end enters PhaseTick. hide slides the panel out, then removes it and clears
 * the activity's TKey state. In PhaseTick, rows with a voice are clickable and play it from the
 * local pack, or request it over HTTP and recheck on each later tick.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TLog {
    /**
     * PhaseShow passes straight to PhaseShow1, so show1 runs on a later tick than show; show1
     * reads layout.getHeight(), which stays zero until the added panel has been laid out.
     */
    private static final int PhaseNone     = 0;
    private static final int PhaseShow     = 1;
    private static final int PhaseShow1    = 2;
    private static final int PhaseShowWait = 3;
    private static final int PhaseTick     = 4;
    private static final int PhaseHideWait = 5;

    /**
     * Alpha 0xC0 keeps the black backdrop translucent over the canvas.
     */
    private static final int LogBackgroundColor = 0xC0000000;
    private static final int LogFontColor = 0xFFE0E0E0;
    private static final int LogFontSize = 12;

    /**
     * Derived from density in the constructor and used for every row built by getView.
     */
    private float fontsize;
    private int padding;

    private Context context;
    private LinearLayout layout;
    private AbsoluteLayout absoluteLayout;
    private ListView listView;
    private Button button;

    private ListLogAdapter listLogAdapter;

    private int phase;
    private boolean visible;
    /**
     * True while a slide animation runs; the close button is ignored then.
     */
    private boolean isAnime;

    /**
     * Voice name still awaiting download; while non-null, every PhaseTick tick calls playVoice
     * with it again.
     */
    private String playVoicePath;

    /**
     * Only enabled rows deliver clicks, so this fires only in PhaseTick for entries with a
     * non-empty voice.
     */
    private final AdapterView.OnItemClickListener logOnItemClickListener = new
            AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log log = (Log) parent.getItemAtPosition(position);
                    playVoice(log.getVoice());

                }
            };

    public class Log {
        private String message;
        private String voice;


        public Log(String message, String voice) {
            this.message = message;
            this.voice = voice;
        }

        public String getMessage() {
            return message;
        }

        public String getVoice() {
            return voice;
        }
    }

    private class ListLogAdapter extends BaseAdapter {
        private Context context;
        private List<Log>  list;
        private Bitmap speakerimage;

        public ListLogAdapter(Context context) {
            this.context = context;
            list = new ArrayList<Log>();

            // Decoded without density scaling in ARGB_8888, so the icon keeps its pixel size.
            BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
            bitmapoptions.inScaled = false;
            bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            speakerimage = BitmapFactory.decodeResource( this.context.getResources(), R.drawable.speaker, bitmapoptions);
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

        /**
         * Rows are clickable only after the slide-in finishes and only when the entry has a voice.
         */
        public boolean isEnabled(int position) {
            boolean res = false;
            if (phase == PhaseTick) {
                Log log = (Log) getItem(position);
                if (log.getVoice() != null && log.getVoice().length() != 0) {
                    res = true;
                }
            }
            return res;
        }

        /**
         * Builds a horizontal row of message and speaker icon on first use and keeps the views in
         * a ViewHolder tag for reuse. The icon is set or cleared on every call, since a recycled
         * row may still show the previous entry's icon.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Log log = (Log)getItem(position);
            if (convertView == null) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                convertView = layout;

                holder = new ViewHolder();
                holder.tvMessage = new TextView(context);
                holder.tvMessage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder.tvMessage.setPadding(padding*2, padding, 0, padding);
                holder.tvMessage.setTextSize(fontsize);
                holder.tvMessage.setTextColor(LogFontColor);
                layout.addView(holder.tvMessage);

                holder.ivVoice = new ImageView(context);
                // Filling the remaining width with FIT_END and bottom-right gravity pins the
                // speaker icon to the row's right edge.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.BOTTOM|Gravity.RIGHT;
                holder.ivVoice.setLayoutParams(p);
                holder.ivVoice.setPadding(0, padding, padding*2, padding);
                holder.ivVoice.setScaleType(ImageView.ScaleType.FIT_END);
                layout.addView(holder.ivVoice);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (log.getVoice() != null && log.getVoice().length() != 0) {
                holder.ivVoice.setImageBitmap(speakerimage);
            } else {
                holder.ivVoice.setImageBitmap(null);
            }

            holder.tvMessage.setText(log.getMessage());
            return convertView;
        }

        /**
         * At capacity the oldest entry, index 0, is dropped first: with 100 entries, one add
         * leaves 100.
         */
        public void addItem(String message, String voice) {
            // keep at most 100 entries
            if (getCount() >= 100) {
                list.remove(0);
            }
            list.add(new Log(message, voice));
        }

        public void removeItem(int position) {
            list.remove(position);
        }

        public void clearItem() {
            list.clear();
        }
    }

    private static class ViewHolder {
        TextView tvMessage;
        ImageView ivVoice;
    }

    /**
     * Font size and padding scale by 1.5 at density 1.0, giving 18 and 12. For density above 1.0
     * up to 1.5 on a screen with pixel density at least 2, they rescale to that pixel density:
     * density 1.5 and pixel density 2.0 give 16 and 10, after truncation. Other densities keep 12
     * and 8.
     */
    public TLog(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
        this.context = context;
        this.absoluteLayout = absoluteLayout;
        fontsize = LogFontSize;
        padding  = 8;
        if (tScreenStatus.density == 1.0f) {
            fontsize = (int)(fontsize * 1.5f);
            padding  = (int)(padding  * 1.5f);
        } else
        if (tScreenStatus.density > 1.0f) {
            if (tScreenStatus.density <= 1.5f) {
                if (TCanvas.getPixelDensity(context) >= 2.0f) {
                    fontsize = (int)(fontsize / tScreenStatus.density * TCanvas.getPixelDensity(context));
                    padding  = (int)(padding  / tScreenStatus.density * TCanvas.getPixelDensity(context));
                }
            }
        }

        // The button is 48 px, or 32 × density when density is at least 2 (96 at density 3),
        // otherwise 32 × pixel density when that is at least 2.
        int ButtonHeight = 48;
        if (tScreenStatus.density >= 2.0f) {
            ButtonHeight = (int)(tScreenStatus.density * 32);
        } else
        if (TCanvas.getPixelDensity(context) >= 2.0f) {
            ButtonHeight = (int)(TCanvas.getPixelDensity(context) * 32);
        }

        layout = new LinearLayout(context);
        layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(LogBackgroundColor);

        listLogAdapter = new ListLogAdapter(context);

        listView = new ListView(context);
        // List height leaves room for the button row below it.
        listView.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - ButtonHeight, tScreenStatus.left, tScreenStatus.top));
        listView.setAdapter(listLogAdapter);
        listLogAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(logOnItemClickListener);
        listView.setSelector(new PaintDrawable(Color.GRAY));
        listView.setCacheColorHint(0);
        listView.setFadingEdgeLength(0);

        LinearLayout layout1 = new LinearLayout(context);
        layout1.setGravity(Gravity.CENTER);
        BitmapDrawable bd = (BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back);
        layout1.setBackgroundDrawable(bd);
        layout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        button = new Button(context);
        button.setBackgroundResource(R.drawable.xml_close_button);
        button.setHeight(ButtonHeight);
        // Keeps an 80:48 width-to-height ratio: a 96 px button is 160 wide.
        button.setWidth((int)(80 * (ButtonHeight/48.0f)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isAnime == false) {
                    hide();
                }
            }
        });
        layout1.addView(button);

        layout.addView(listView);
        layout.addView(layout1);
        // Stays invisible until show1's animation starts, so the panel is not seen before it
        // slides in.
        layout.setVisibility(View.INVISIBLE);
		
        phase = PhaseNone;
        isAnime = false;
        visible = false;
    }

    public void add(String message, String voice) {
        listLogAdapter.addItem(message, voice);
        listLogAdapter.notifyDataSetChanged();
    }

    public void clear() {
        listLogAdapter.clearItem();
        listLogAdapter.notifyDataSetChanged();
    }

    /**
     * Only attaches the panel and arms the phase machine; the animation starts when tick reaches
     * PhaseShow1.
     */
    public void show() {
        visible = true;

        absoluteLayout.addView(layout);
        phase = PhaseShow;
    }

    /**
     * Slides the panel down from one panel height above over 250 ms, and fillAfter keeps the end
     * position. At the start the list jumps to its last, newest entry and becomes visible; at the
     * end, PhaseTick makes voice rows clickable.
     */
    public void show1() {
        TranslateAnimation translate = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
        translate.setDuration(250);
        translate.setFillAfter(true);
        translate.setFillEnabled(true);

        translate.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationStart( Animation arg0 ) {
                listView.setSelection(listView.getCount());
                layout.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat( Animation animation ) {
            }
            public void onAnimationEnd( Animation arg0 ) {
                phase = PhaseTick;
                isAnime = false;
            }
        } );

        layout.setAnimation(translate);

        isAnime = true;

        listLogAdapter.notifyDataSetChanged();

        ((Avg)context).tcanvas.invalidate();
    }

    /**
     * Slides the panel up by its height over 250 ms. At the end it hides and detaches the panel,
     * discards the gesture and key state TKey collected meanwhile, and returns to PhaseNone.
     */
    public void hide() {
        TranslateAnimation translate = new TranslateAnimation( 0, 0, 0, -layout.getHeight() );
        translate.setDuration( 250 );
        translate.setFillAfter( true );
        translate.setFillEnabled( true );

        translate.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationStart( Animation arg0 ) {
            }
            public void onAnimationRepeat( Animation animation ) {
            }
            public void onAnimationEnd( Animation arg0 ) {
                layout.setVisibility(View.INVISIBLE);
                absoluteLayout.removeView(layout);

                ((Avg)context).tKey.clear();
                ((Avg)context).tKey.clearKeyCode();

                phase = PhaseNone;
                isAnime = false;
                visible = false;
            }
        } );

        layout.setAnimation(translate);

        isAnime = true;
        // Keeps tick reporting busy and leaves all rows disabled while the panel slides out.
        phase = PhaseHideWait;

        listLogAdapter.notifyDataSetChanged();

        ((Avg)context).tcanvas.invalidate();
    }

    public void setVisible(boolean b) {
        if (b == true) {
            show();
        } else {
            hide();
        }
    }
    public boolean getVisible() {
        return visible;
    }

    /**
     * Returns false only in PhaseNone, so true means the log panel is active or animating.
     */
    public boolean tick() {
        boolean busy = true;

        switch (phase) {
            case PhaseNone:
                busy = false;

                break;
            case PhaseShow:
                phase  = PhaseShow1;
                break;
            case PhaseShow1:
                show1();
                phase  = PhaseShowWait;
                break;
            case PhaseShowWait:
                break;
            case PhaseTick:
                if (playVoicePath != null) {
                    LogUtil.log("call playVoice");
                    playVoice(playVoicePath);
                }
                break;
            case PhaseHideWait:
                break;
        }

        return busy;
    }

    private void playVoice(String voice) {
        // Clearing first ends any pending retry unless the fetch branch below sets it again.
        playVoicePath = null;

        if (voice != null) {
            String filename = TScript.VoicePath + voice + TScript.VoiceExt;
            int exists = ((Avg)context).tstorage.isFileExistsPack(filename);
            // 1: not available, 0: in local pack, otherwise fetch it over http
            if (exists != 1) {
                if (exists == 0) {
                    ((Avg)context).tmediaplayer.play(5, filename, false, 1);
                }

                else {
                    // Reads and clears the HTTP error status. A cancelled request stops the retry;
                    // otherwise the voice is remembered so the next PhaseTick tick checks again
                    // and plays it once the pack lookup returns 0.
                    int errorStatus = ((Avg)context).tHttp.getErrorStatus();
                    ((Avg)context).tHttp.clearErrorStatus();
                    if (errorStatus != THttp2.StatusCancel) {
                        playVoicePath = voice;
                        ((Avg)context).tHttp.executeCgi(filename, "this", "pack", true);
                    }
                }
            }
        }
    }
}
