/*
 * Base for the list screens opened from the title. The constructor reads every element with the
 * given tag from an xml resource into texts and attributes. It also builds a hidden panel with a
 * ListView above a close button sized for the screen density. Subclasses supply each caption,
 * whether an entry is open and what choosing it does. show adds the panel, and the owner then
 * calls tick each frame to slide it in and to watch for the back key; hide slides the panel out
 * and removes it.
 */
package net.torrario.avg.mimisuma;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * タイトルから開くリスト画面（BGM モード・回想モード）。xml の項目を並べ、上から滑り込ませ、
 * 閉じるボタンかバックキーで上へ滑り出させる。閉じた項目は灰色で、押せない。
 */
abstract class TTitleList {
	/**
	 * Phases run None, Show, Show1, ShowWait, Tick, HideWait, then back to None. ShowWait and
	 * HideWait end through animation callbacks.
	 */
	private static final int PhaseNone = 0;
	private static final int PhaseShow = 1;
	private static final int PhaseShow1 = 2;
	private static final int PhaseShowWait = 3;
	private static final int PhaseTick = 4;
	private static final int PhaseHideWait = 5;

	/**
	 * ARGB colors; the list background is black with alpha 192 of 255.
	 */
	private static final int ListBackgroundColor = 0xC0000000;
	private static final int ListFontColor = 0xFFE0E0E0;
	private static final int ListShutFontColor = 0xFF606060;
	private static final int ListSelectCursorColor = 0x80808080;
	private static final int ListFontSize = 18;

	protected Avg avg;
	private AbsoluteLayout absoluteLayout;
	private LinearLayout layout;
	private ListView listView;
	private BaseAdapter adapter;

	private int phase;

	// 項目ごとの xml の中身と属性（attributeNames の順）
	protected List<String> texts = new ArrayList<String>();
	protected List<String[]> attributes = new ArrayList<String[]>();

	/** xmlId の tag の項目を読む */
	TTitleList(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus, int xmlId, String tag, String... attributeNames) {
		this.avg = (Avg) context;
		this.absoluteLayout = absoluteLayout;

		XmlResourceParser xml = context.getResources().getXml(xmlId);
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Attributes are read before nextText, which moves the parser past the start tag.
				if (eventType == XmlPullParser.START_TAG && xml.getName().equals(tag)) {
					String[] values = new String[attributeNames.length];
					for (int i = 0; i < values.length; i++) {
						// getAttributeValue gives null for an attribute the element lacks.
						values[i] = xml.getAttributeValue(null, attributeNames[i]);
					}
					attributes.add(values);
					texts.add(xml.nextText().trim());
				}
				eventType = xml.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}

		// The default is 48 px. At density 2 or more, the height is 32 scaled by density, so
		// density 3 gives 96.
		int ButtonHeight = 48;
		if (tScreenStatus.density >= 2.0f) {
			ButtonHeight = (int) (32 * tScreenStatus.density);
		} else if (TCanvas.getPixelDensity(context) >= 2.0f) {
			ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));
		}

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ListBackgroundColor);

		adapter = new BaseAdapter() {
			public int getCount() {
				return texts.size();
			}

			public Object getItem(int position) {
				return getCaption(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public boolean isEnabled(int position) {
				// An item can be pressed only when it is open, and only after the slide-in has
				// ended and before hide starts.
				return phase == PhaseTick && isOpen(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) convertView;
				if (textView == null) {
					textView = new TextView(avg);
					textView.setPadding(24, 12, 24, 12);
					textView.setTextSize(ListFontSize);
				}
				// The color is set on every bind because a recycled view keeps the previous item's
				// color.
				textView.setTextColor(isOpen(position) ? ListFontColor : ListShutFontColor);
				textView.setText(getCaption(position));
				return textView;
			}
		};

		listView = new ListView(context);
		// The list takes the surface height minus the button height, leaving the rest to the
		// button strip.
		listView.setLayoutParams(new LinearLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - ButtonHeight));
		listView.setAdapter(adapter);
		listView.setSelector(new PaintDrawable(ListSelectCursorColor));
		// A cache color hint of 0 keeps the translucent background while scrolling.
		listView.setCacheColorHint(0);
		listView.setFadingEdgeLength(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(position);
			}
		});

		LinearLayout layout1 = new LinearLayout(context);
		layout1.setGravity(Gravity.CENTER);
		layout1.setBackgroundDrawable((BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back));
		layout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(ButtonHeight);
		// The width scales with the height from 80 at 48, so a height of 96 gives a width of 160.
		button.setWidth((int) (80 * (ButtonHeight / 48.0f)));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Ignored while the panel is sliding, so hide can't start twice.
				if (phase == PhaseTick) {
					hide();
				}
			}
		});
		layout1.addView(button);

		layout.addView(listView);
		layout.addView(layout1);
		// Stays hidden until the slide-in animation starts.
		layout.setVisibility(View.INVISIBLE);
		phase = PhaseNone;
	}

	abstract String getCaption(int position);

	/** 押せる項目か */
	abstract boolean isOpen(int position);

	/** 項目を押した時 */
	abstract void choose(int position);

	public void show() {
		// The slide-in starts on a later tick, not here. The panel just added has not been laid
		// out yet, so its height would still be 0.
		absoluteLayout.addView(layout);
		phase = PhaseShow;
	}

	// 上から滑り込ませる
	private void show1() {
		// Starts one panel height above and moves to 0 in 250 ms; fill-after keeps the panel at
		// its end position.
		TranslateAnimation translate = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Refreshing the adapter applies isEnabled again now that the phase allows taps.
				phase = PhaseTick;
				adapter.notifyDataSetChanged();
			}
		});
		// Each opening starts scrolled to the top.
		listView.setSelection(0);
		layout.setAnimation(translate);
		avg.tcanvas.invalidate();
	}

	// 上へ滑り出させる
	void hide() {
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				absoluteLayout.removeView(layout);
				// Key state is cleared so the touch or back press that closed the list does not
				// carry over to whatever handles input next.
				avg.tKey.clear();
				avg.tKey.clearKeyCode();
				phase = PhaseNone;
			}
		});
		layout.setAnimation(translate);
		// Setting HideWait and refreshing disables every item while the panel slides out.
		phase = PhaseHideWait;
		adapter.notifyDataSetChanged();
		avg.tcanvas.invalidate();
	}

	/** 閉じ終えたら偽 */
	public boolean tick(TKey key) {
		// Returns true in every phase except None, including both wait phases, so the owner keeps
		// ticking until the slide-out callback finishes.
		switch (phase) {
		case PhaseNone:
			return false;
		case PhaseShow:
			// Waits one frame before the animation starts.
			phase = PhaseShow1;
			break;
		case PhaseShow1:
			show1();
			phase = PhaseShowWait;
			break;
		case PhaseTick:
			if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				hide();
			}
			break;
		}
		return true;
	}
}
