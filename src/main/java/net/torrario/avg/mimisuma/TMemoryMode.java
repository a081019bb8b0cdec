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
 * 回想モード。xml_memorymode.xml の場面を並べる。場面 i は回想フラグ i が立っていれば開いていて、
 * 押すとその台本とラベルを Avg に渡して閉じる（タイトルがフェーズ 43 で始める）。
 */
public class TMemoryMode {
	private static final int PhaseNone = 0;
	private static final int PhaseShow = 1;
	private static final int PhaseShow1 = 2;
	private static final int PhaseShowWait = 3;
	private static final int PhaseTick = 4;
	private static final int PhaseHideWait = 5;

	private static final int MemoryBackgroundColor = 0xC0000000;
	private static final int MemoryFontColor = 0xFFE0E0E0;
	private static final int MemoryShutFontColor = 0xFF606060;
	private static final int MemorySelectCursorColor = 0x80808080;
	private static final int MemoryFontSize = 18;

	private Avg avg;
	private AbsoluteLayout absoluteLayout;
	private LinearLayout layout;
	private ListView listView;
	private BaseAdapter adapter;

	private List<String> titles = new ArrayList<String>();
	private List<String> scripts = new ArrayList<String>();
	private List<String> labels = new ArrayList<String>();

	private int phase;

	public TMemoryMode(Context context, AbsoluteLayout absoluteLayout, TScreenStatus tScreenStatus) {
		this.avg = (Avg) context;
		this.absoluteLayout = absoluteLayout;

		// 場面の一覧 <memory script="mem01" label="ラベル">題</memory>（label は無くてもよい）
		XmlResourceParser xml = context.getResources().getXml(R.xml.xml_memorymode);
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && xml.getName().equals("memory")) {
					scripts.add(xml.getAttributeValue(null, "script"));
					labels.add(xml.getAttributeValue(null, "label"));
					titles.add(xml.nextText().trim());
				}
				eventType = xml.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}

		int ButtonHeight = 48;
		if (tScreenStatus.density >= 2.0f) {
			ButtonHeight = (int) (32 * tScreenStatus.density);
		} else if (TCanvas.getPixelDensity(context) >= 2.0f) {
			ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));
		}

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, tScreenStatus.left, tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(MemoryBackgroundColor);

		adapter = new BaseAdapter() {
			public int getCount() {
				return titles.size();
			}

			public Object getItem(int position) {
				return titles.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			// 回想フラグの立っていない場面は閉じている
			public boolean isEnabled(int position) {
				return phase == PhaseTick && avg.globaldata.flags.getMemoryFlag(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) convertView;
				if (textView == null) {
					textView = new TextView(avg);
					textView.setPadding(24, 12, 24, 12);
					textView.setTextSize(MemoryFontSize);
				}
				textView.setTextColor(avg.globaldata.flags.getMemoryFlag(position) ? MemoryFontColor : MemoryShutFontColor);
				textView.setText(titles.get(position));
				return textView;
			}
		};

		listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - ButtonHeight));
		listView.setAdapter(adapter);
		listView.setSelector(new PaintDrawable(MemorySelectCursorColor));
		listView.setCacheColorHint(0);
		listView.setFadingEdgeLength(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				avg.memoryScriptFile = scripts.get(position);
				avg.memoryLabelName = labels.get(position);
				hide();
			}
		});

		LinearLayout layout1 = new LinearLayout(context);
		layout1.setGravity(Gravity.CENTER);
		layout1.setBackgroundDrawable((BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back));
		layout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(ButtonHeight);
		button.setWidth((int) (80 * (ButtonHeight / 48.0f)));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (phase == PhaseTick) {
					hide();
				}
			}
		});
		layout1.addView(button);

		layout.addView(listView);
		layout.addView(layout1);
		layout.setVisibility(View.INVISIBLE);
		phase = PhaseNone;
	}

	public void show() {
		absoluteLayout.addView(layout);
		phase = PhaseShow;
	}

	// 上から滑り込ませる
	private void show1() {
		TranslateAnimation transrate = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				phase = PhaseTick;
				adapter.notifyDataSetChanged();
			}
		});
		listView.setSelection(0);
		layout.setAnimation(transrate);
		avg.tcanvas.invalidate();
	}

	// 上へ滑り出させる
	private void hide() {
		TranslateAnimation transrate = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				absoluteLayout.removeView(layout);
				avg.tKey.clear();
				avg.tKey.clearKeyCode();
				phase = PhaseNone;
			}
		});
		layout.setAnimation(transrate);
		phase = PhaseHideWait;
		adapter.notifyDataSetChanged();
		avg.tcanvas.invalidate();
	}

	/** 閉じ終えたら偽 */
	public boolean tick(TKey key) {
		switch (phase) {
		case PhaseNone:
			return false;
		case PhaseShow:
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
