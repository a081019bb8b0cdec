/*
 * Builds and runs an in-game settings panel: a full-surface overlay holding a scrolling list of
 * setting rows and a close button bar beneath it. The host drives it through tick(). show()
 * attaches the panel, later ticks start a slide-down animation, and hide() slides it back up and
 * detaches it. Each row is rebuilt from the shared Avg state (globaldata.environment, settings,
 * flags, tmediaplayer) every time the adapter is told the data changed. Row clicks and seek bars
 * write straight back into that state, so each click handler ends with notifyDataSetChanged() to
 * redraw the highlighted choices.
 */
package net.torrario.avg.mimisuma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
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
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The Context passed in must be the Avg activity, because the code casts it to Avg throughout to
 * reach shared game state. One instance keeps a single layout tree that is attached and detached
 * on each show/hide cycle.
 */
public class TConfig {
	private Context context;
	private AbsoluteLayout absoluteLayout;
	private LinearLayout layout;
	private Button button;
	private ListView listView;
	private ListConfigAdapter listConfigAdapter;
	private GestureDetector gestureDetector;
	/**
	 * Kept as fields rather than the constants alone, so that the adapter's getView reads them at
	 * row-build time.
	 */
	private float captionFontsize;
	private float captionHelpFontSize;

	/**
	 * Logical item ids in list order. Visible positions are converted to these ids by
	 * positionToItem, which skips rows hidden by settings. ItemCount is the total before any are
	 * hidden.
	 */
	private static final int ItemCaptionText = 0;
	private static final int ItemMessageSpeed = 1;
	private static final int ItemAutoSpeed = 2;
	private static final int ItemSkipMode = 3;
	private static final int ItemCaptionSystem = 4;
	private static final int ItemEffectMode = 5;
	private static final int ItemVibrationMode = 6;
	private static final int ItemCaptionSound = 7;
	private static final int ItemBGMVolume = 8;
	private static final int ItemSEVolume = 9;
	private static final int ItemVoiceVolume = 10;
	private static final int ItemVoiceMode = 11;
	private static final int ItemCaptionOther = 12;
	private static final int ItemStore = 13;
	private static final int ItemOther = 14;
	private static final int ItemReset = 15;
	private static final int ItemDownload = 16;
	private static final int ItemCount = 17;

	/**
	 * Show sequence driven by tick(): PhaseShow (panel just attached) -> PhaseShow1 -> show1()
	 * starts the slide, PhaseShowWait -> animation end sets PhaseTick. hide() returns the panel to
	 * PhaseNone when its slide finishes.
	 */
	private static final int PhaseNone = 0;
	private static final int PhaseShow = PhaseNone + 1;
	private static final int PhaseShow1 = PhaseShow + 1;
	private static final int PhaseShow2 = PhaseShow1 + 1;
	private static final int PhaseShowWait = PhaseShow2 + 1;
	private static final int PhaseTick = PhaseShowWait + 1;
	private int phase;

	/**
	 * Translucent black backdrop (alpha 0xC0) laid over the game screen behind the list.
	 */
	private static final int ConfigBackgroundColor = 0xC0000000; /* ARGB */
	private static final int ConfigCaptionDisabledFontColor = 0xFFA0A0A0; /*
																		 * ARGB
																		 */
	private static final int ConfigCaptionFontColor = 0xFFE0E0E0; /* ARGB */
	private static final int ConfigCaptionHelpFontColor = 0xFF808080; /* ARGB */
	private static final int ConfigEnableFontColor = 0xFFE0E0E0; /* ARGB */
	private static final int ConfigDisableFontColor = 0xFF606060; /* ARGB */
	private static final int ConfigSelectCursorColor = 0x80808080; /* ARGB */

	/**
	 * Text sizes passed to TextView.setTextSize, which treats a bare float as scaled pixels.
	 */
	private static final int ConfigCaptionFontSize = 18;
	private static final int ConfigCaptionHelpFontSize = 12;

	/**
	 * True while a show or hide slide is running. The close button checks it so that a second hide
	 * cannot start mid-animation.
	 */
	private boolean isAnime;

	/**
	 * Builds the whole view tree once and leaves it INVISIBLE and detached; nothing is shown until
	 * show() is called and tick() advances the phases.
	 */
	TConfig(Context context, AbsoluteLayout absoluteLayout,
			TScreenStatus tScreenStatus) {
		this.context = context;
		this.absoluteLayout = absoluteLayout;
		captionFontsize = ConfigCaptionFontSize;
		captionHelpFontSize = ConfigCaptionHelpFontSize;

		// Button height defaults to 48 px. When the screen-status density, or failing that the
		// canvas pixel density, is at least 2, it becomes 32 times that value; for example density
		// 3.0 gives 96 px.
		int ButtonHeight = 48;
		if (tScreenStatus.density >= 2.0f) {
			ButtonHeight = (int) (32 * tScreenStatus.density);
		} else {
			if (TCanvas.getPixelDensity(context) >= 2.0f) {
				ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));
			}
		}

		// Root panel covers exactly the game surface rectangle given by tScreenStatus, with the
		// list stacked above the button bar.
		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight,
				tScreenStatus.left, tScreenStatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ConfigBackgroundColor);
		gestureDetector = new GestureDetector(this.context,
				simpleOnGestureListener);
		listConfigAdapter = new ListConfigAdapter(this.context);
		listView = new ListView(context);
		// The list is given the surface height minus the button height, so the close bar below it
		// stays on screen.
		listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight
						- ButtonHeight, tScreenStatus.left, tScreenStatus.top));
		listView.setAdapter(listConfigAdapter);
		listConfigAdapter.notifyDataSetChanged();
		// Touches go to the gesture detector for long-press tracking, and clicks are routed
		// through positionToItem in the item click listener.
		listView.setOnTouchListener(configOnTouchListener);
		listView.setOnItemClickListener(configOnItemClickListener);
		// Semi-transparent grey selector. A cache colour hint of 0 and no fading edge keep the
		// list background translucent over the game while it scrolls.
		listView.setSelector(new PaintDrawable(ConfigSelectCursorColor));
		listView.setCacheColorHint(0);
		listView.setFadingEdgeLength(0);

		LinearLayout layout1 = new LinearLayout(context);
		layout1.setGravity(Gravity.CENTER);
		BitmapDrawable bd = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.close_back);
		layout1.setBackgroundDrawable(bd);
		layout1.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Width keeps an 80:48 ratio to the height; for example a 96 px button is 160 px wide.
		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(ButtonHeight);
		button.setWidth((int) (80 * (ButtonHeight / 48.0f)));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				LogUtil.log("onClick");
				// Clicks during a running slide are ignored; otherwise hide() would restart the
				// animation from the current layout height.
				if (!isAnime) {
					hide();
				}
			}
		});
		layout1.addView(button);
		layout.addView(listView);
		layout.addView(layout1);
		// Stays INVISIBLE until show1's animation actually starts, so getVisible() reports false
		// during the first show phases.
		layout.setVisibility(View.INVISIBLE);

		phase = PhaseNone;
		isAnime = false;
	}

	/**
	 * Only attaches the panel and enters PhaseShow; the slide itself starts two tick() calls later
	 * in show1().
	 */
	public void show() {
		absoluteLayout.addView(layout);
		phase = PhaseShow;
	}

	/**
	 * Slides the panel down from one full panel height above its final position to rest over 250
	 * ms. It reads layout.getHeight(), which is 0 for a view not yet laid out; this is why tick()
	 * waits a phase after show() before calling it.
	 */
	public void show1() {
		TranslateAnimation translate = new TranslateAnimation(0, 0,
				-layout.getHeight(), 0);
		translate.setDuration(250);
		// Fill-after keeps the panel at the animation's end position instead of snapping back once
		// the animation completes.
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		// The end callback moves the phase to PhaseTick and releases the isAnime guard,
		// re-enabling the close button.
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				phase = PhaseTick;
				isAnime = false;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Visibility flips at animation start so the panel never appears at its final spot
			// before sliding in.
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
		});
		layout.setAnimation(translate);
		isAnime = true;

		// Rebuilds every row so the panel shows the current environment values each time it opens.
		listConfigAdapter.notifyDataSetChanged();

		((Avg) context).tcanvas.invalidate();
	}

	/**
	 * Reverse of show1: slides the panel up by its own height over 250 ms. Only when the slide
	 * ends is the panel made invisible, detached and the phase returned to PhaseNone, so tick()
	 * keeps returning true until then.
	 */
	public void hide() {
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0,
				-layout.getHeight());
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				// Detaching here lets a later show() add the same layout again. The tKey clearing
				// that follows drops the key state held by the activity once the panel is gone.
				absoluteLayout.removeView(layout);
				((Avg) context).tKey.clear();
				((Avg) context).tKey.clearKeyCode();

				phase = PhaseNone;
				isAnime = false;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		layout.setAnimation(translate);
		isAnime = true;

		listConfigAdapter.notifyDataSetChanged();

		((Avg) context).tcanvas.invalidate();
	}

	/**
	 * Passing true attaches the panel and starts the show phases; false starts the hide slide.
	 * Neither checks the current state first.
	 */
	public void setVisible(boolean b) {
		if (b == true) {
			show();
		} else {
			hide();
		}
	}

	/**
	 * Reports the root view's visibility only, which is VISIBLE from the start of the show slide
	 * until the end of the hide slide.
	 */
	public boolean getVisible() {
		return layout.getVisibility() == View.VISIBLE ? true : false;
	}

	/**
	 * Called by the host each frame. It returns false only in PhaseNone, meaning the panel is
	 * inactive; in every other phase, including PhaseShowWait and PhaseTick which fall out of the
	 * switch, it returns true. The two intermission steps each take one tick, so show1() runs on
	 * the second tick after show().
	 */
	public boolean tick() {
		switch (phase) {
		case PhaseNone:
			return false;
		// First tick after attach only advances the phase, giving the new layout a pass before its
		// height is read.
		case PhaseShow:
			/* intermission */
			phase = PhaseShow1;
			break;
		// Second tick starts the slide and then waits in PhaseShowWait until the animation end
		// callback moves it on.
		case PhaseShow1:
			/* intermission */
			show1();
			phase = PhaseShowWait;
			break;
		}
		return true;
	}

	/* static members */
	private static class ViewHolder {
		TextView tvCaption;
		TextView tvHelp;
		TextView[] tvItem; /* #1, #2, #3 */
		SeekBar sbVolume;

		public ViewHolder() {
			tvItem = new TextView[3];
		}
	}

	/**
	 * Adapter over the logical item list. It holds no data of its own: row count and row contents
	 * are computed from the Avg state on every call, and visible positions are mapped to item ids
	 * with positionToItem.
	 */
	private class ListConfigAdapter extends BaseAdapter {
		private Context context;

		public ListConfigAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Starts at 17 and removes hidden rows: two voice rows (volume and mode) when voiceUse is
		 * off, the other-menu row when otherMenuUse is off, the store row when storePackageFlag is
		 * off, and the download row in every case. For example, with voice off and the rest on the
		 * count is 17 - 2 - 1 = 14.
		 */
		public int getCount() {
			int count = ItemCount;
			if (!((Avg) context).settings.voiceUse) {
				count -= 2;
			}
			if (!((Avg) context).settings.otherMenuUse) {
				count--;
			}
			if (!((Avg) context).storePackageFlag) {
				count--;
			}
			// Dropping the last id leaves ItemReset as the final visible row in each combination
			// of the flags above.
			count--; /* the download item is never listed */
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caption rows and the download row report disabled, so the list treats them as not
		 * clickable and does not highlight them with the selector.
		 */
		public boolean isEnabled(int position) {
			int n = positionToItem(position);
			switch (n) {
			case ItemCaptionText:
			case ItemCaptionSystem:
			case ItemCaptionSound:
			case ItemCaptionOther:
			case ItemDownload:
				return false;
			default:
				break;
			}
			return true;
		}

		/**
		 * Always builds a fresh row and ignores the recycled view, so every notifyDataSetChanged()
		 * reflects the latest environment values. Caption ids become a header image. Other ids
		 * become a caption line with the choices right-aligned beside it and a help line
		 * underneath.
		 */
		public View getView(int position, View view, ViewGroup viewGroup) {
			LinearLayout layout0, layout1, layout2;
			int n, i, v;
			TextView textView, caption, help;

			n = positionToItem(position);

			layout0 = new LinearLayout(context);
			layout0.setOrientation(LinearLayout.VERTICAL);

			switch (n) {
			case ItemCaptionText:
			case ItemCaptionSystem:
			case ItemCaptionSound:
			case ItemCaptionOther: {
				ImageView img = new ImageView(context);
				img.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				img.setImageResource(n == ItemCaptionText ? R.drawable.config_caption_text
						: (n == ItemCaptionSystem ? R.drawable.config_caption_system
								: (n == ItemCaptionSound ? R.drawable.config_caption_sound
										: R.drawable.config_caption_other)));
				img.setBackgroundResource(R.drawable.config_back);
				img.setScaleType(ImageView.ScaleType.FIT_START);
				layout0.addView(img);
			}
				break;
			// Horizontal padding scales with tScreenStatus.magnification; for example 1.5 gives 24
			// px between choices and 48 px at the caption and help edges.
			default: {
				/* defaults */
				int paddings = (int) (((Avg) context).tScreenStatus.magnification * 16);

				/*
				 * #1 layout
				 */
				layout1 = new LinearLayout(context);
				layout1.setOrientation(LinearLayout.HORIZONTAL);

				/*
				 * #2 TextView
				 */
				caption = new TextView(context);
				caption.setTextSize(captionFontsize);
				caption.setTextColor(ConfigCaptionFontColor);
				caption.setPadding(paddings * 2, 4, paddings * 2, 2);
				layout1.addView(caption);
				layout0.addView(layout1);

				/*
				 * #3 TextView
				 */
				help = new TextView(context);
				help.setTextSize(captionHelpFontSize);
				help.setTextColor(ConfigCaptionHelpFontColor);
				help.setPadding(paddings * 2, 2, paddings * 2, 4);
				layout0.addView(help);

				/*
				 * #4 layout
				 */
				layout2 = new LinearLayout(context);
				// Right-aligned container for the choices or seek bar. Row cases that add it
				// attach it beside the caption in layout1.
				layout2.setOrientation(LinearLayout.HORIZONTAL);
				layout2.setGravity(Gravity.RIGHT);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				layout2.setLayoutParams(params);

				// Choice rows mark the current value by colour alone: the matching label uses the
				// enable colour and the others the disable colour.
				switch (n) {
				case ItemMessageSpeed:
					/* #2 */
					caption.setText(R.string.config_caption_message_speed);
					/* #3 */
					help.setText(R.string.config_help_message_speed);
					/* #4 */
					v = ((Avg) context).globaldata.environment.getMessageSpeed();
					// Three speed labels indexed 0 to 2; v is the stored speed, so for v = 1 the
					// middle label is lit. Landscape and portrait use different string sets.
					for (i = 0; i < 3; i++) {
						textView = new TextView(context);
						textView.setTextSize(captionFontsize);
						textView.setTextColor(i == v ? ConfigEnableFontColor
								: ConfigDisableFontColor);
						if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
							if (i == 0)
								textView.setText(R.string.config_speed_slow);
							else if (i == 1)
								textView
										.setText(R.string.config_speed_normal);
							else if (i == 2)
								textView.setText(R.string.config_speed_fast);
						} else {
							if (i == 0)
								textView.setText(R.string.config_speed_slow2);
							else if (i == 1)
								textView
										.setText(R.string.config_speed_normal2);
							else if (i == 2)
								textView.setText(R.string.config_speed_fast2);
						}
						textView.setPadding(paddings, 0, paddings, 0);
						layout2.addView(textView);
					}
					layout1.addView(layout2);
					break;
				case ItemAutoSpeed:
					/* #2 */
					caption.setText(R.string.config_caption_auto_speed);
					/* #3 */
					help.setText(R.string.config_help_auto_speed);
					/* #4 */
					v = ((Avg) context).globaldata.environment.getAutoSpeed();
					for (i = 0; i < 3; i++) {
						textView = new TextView(context);
						textView.setTextSize(captionFontsize);
						textView.setTextColor(i == v ? ConfigEnableFontColor
								: ConfigDisableFontColor);
						if (context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
							if (i == 0)
								textView.setText(R.string.config_speed_slow);
							else if (i == 1)
								textView
										.setText(R.string.config_speed_normal);
							else if (i == 2)
								textView.setText(R.string.config_speed_fast);
						} else {
							if (i == 0)
								textView.setText(R.string.config_speed_slow2);
							else if (i == 1)
								textView
										.setText(R.string.config_speed_normal2);
							else if (i == 2)
								textView.setText(R.string.config_speed_fast2);
						}
						textView.setPadding(paddings, 0, paddings, 0);
						layout2.addView(textView);
					}
					layout1.addView(layout2);
					break;
				case ItemSkipMode:
					/* #2 */
					caption.setText(R.string.config_caption_skip_mode);
					/* #3 */
					help.setText(R.string.config_help_skip_mode);
					/* #4 */
					for (i = 0; i < 2; i++) {
						textView = new TextView(context);
						textView.setTextSize(captionFontsize);
						// A boolean is turned into index 1 when true and 0 when false, so the
						// second label lights when the mode is on. The same pattern is used for
						// the effect, vibration and voice rows below.
						textView
								.setTextColor(i == (((Avg) context).globaldata.environment.getSkipMode() ? 1
										: 0) ? ConfigEnableFontColor
										: ConfigDisableFontColor);
						if (i == 0) {
							textView.setText(R.string.config_skip_kidoku);
						} else if (i == 1) {
							textView.setText(R.string.config_skip_midoku);
						}
						textView.setPadding(paddings, 0, paddings, 0);
						layout2.addView(textView);
					}
					layout1.addView(layout2);
					break;
				case ItemEffectMode:
					/* #2 */
					caption.setText(R.string.config_caption_screen_effect);
					/* #3 */
					help.setText(R.string.config_help_screen_effect);
					/* #4 */
					for (i = 0; i < 2; i++) {
						textView = new TextView(context);
						textView.setTextSize(captionFontsize);
						textView
								.setTextColor(i == (((Avg) context).globaldata.environment.getEffectMode() ? 1
										: 0) ? ConfigEnableFontColor
										: ConfigDisableFontColor);
						if (i == 0) {
							textView.setText(R.string.config_disabled);
						} else if (i == 1) {
							textView.setText(R.string.config_enabled);
						}
						textView.setPadding(paddings, 0, paddings, 0);
						layout2.addView(textView);
					}
					layout1.addView(layout2);
					break;
				case ItemVibrationMode:
					/* #2 */
					caption.setText(R.string.config_caption_vibration);
					/* #3 */
					help.setText(R.string.config_help_vibration);
					/* #4 */
					for (i = 0; i < 2; i++) {
						textView = new TextView(context);
						textView.setTextSize(captionFontsize);
						textView
								.setTextColor(i == (((Avg) context).globaldata.environment.getVibrationMode() ? 1
										: 0) ? ConfigEnableFontColor
										: ConfigDisableFontColor);
						if (i == 0) {
							textView.setText(R.string.config_disabled);
						} else if (i == 1) {
							textView.setText(R.string.config_enabled);
						}
						textView.setPadding(paddings, 0, paddings, 0);
						layout2.addView(textView);
					}
					layout1.addView(layout2);
					break;
				case ItemBGMVolume:
					/* #2 */
					caption.setText(R.string.config_caption_bgm_volume);
					/* #3 */
					help.setText(R.string.config_help_bgm_volume);
					/* #4 */
					final SeekBar sbVolume = new SeekBar(context);
					// Seek bar sized 320x36 times magnification (640x72 at 2.0) and ranged 0 to
					// 100, starting at the stored BGM volume.
					sbVolume.setLayoutParams(new AbsoluteLayout.LayoutParams(
							(int) (320 * ((Avg) context).tScreenStatus.magnification),
							(int) (36 * ((Avg) context).tScreenStatus.magnification),
							0, 0));
					sbVolume.setPadding(paddings, 0, paddings, 0);
					sbVolume.setMax(100);
					sbVolume
							.setProgress(((Avg) context).globaldata.environment.getBGMVolume());
					// The listener is attached after setProgress, so the initial value does not
					// call setVolume; every later change, whether from the user or not, sets
					// channel 0 at once.
					sbVolume
							.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								public void onStopTrackingTouch(SeekBar arg0) {
								}

								public void onProgressChanged(
										SeekBar seekBar,
										int progress,
										boolean fromUser) {
									/* BGM */
									((Avg) context).tmediaplayer.setVolume(
											0, progress);
								}
							});
					layout2.addView(sbVolume);
					layout1.addView(layout2);
					break;
				case ItemSEVolume:
					/* #2 */
					caption.setText(R.string.config_caption_se_volume);
					/* #3 */
					help.setText(R.string.config_help_se_volume);
					/* #4 */
					final SeekBar sbVolumeSE = new SeekBar(context);
					sbVolumeSE.setLayoutParams(new AbsoluteLayout.LayoutParams(
							(int) (320 * ((Avg) context).tScreenStatus.magnification),
							(int) (36 * ((Avg) context).tScreenStatus.magnification),
							0, 0));
					sbVolumeSE.setPadding(paddings, 0, paddings, 0);
					sbVolumeSE.setMax(100);
					sbVolumeSE
							.setProgress(((Avg) context).globaldata.environment.getSEVolume());
					sbVolumeSE
							.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								public void onStopTrackingTouch(SeekBar arg0) {
								}

								// Same as the BGM bar but writes channel 1.
								public void onProgressChanged(
										SeekBar seekBar,
										int progress,
										boolean fromUser) {
									/* SE */
									((Avg) context).tmediaplayer.setVolume(
											1, progress);
								}
							});
					layout2.addView(sbVolumeSE);
					layout1.addView(layout2);
					break;
				case ItemVoiceVolume:
					/* #2 */
					caption.setText(R.string.config_caption_voice_volume);
					/* #3 */
					help.setText(R.string.config_help_voice_volume);
					/* #4 */
					final SeekBar sbVolumeVoice = new SeekBar(context);
					sbVolumeVoice.setLayoutParams(new AbsoluteLayout.LayoutParams(
							(int) (320 * ((Avg) context).tScreenStatus.magnification),
							(int) (36 * ((Avg) context).tScreenStatus.magnification),
							0, 0));
					sbVolumeVoice.setPadding(paddings, 0, paddings, 0);
					sbVolumeVoice.setMax(100);
					sbVolumeVoice
							.setProgress(((Avg) context).globaldata.environment.getVoiceVolume());
					sbVolumeVoice
							.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								public void onStopTrackingTouch(SeekBar arg0) {
								}

								// Voice volume writes channel 5 of tmediaplayer.
								public void onProgressChanged(
										SeekBar seekBar,
										int progress,
										boolean fromUser) {
									((Avg) context).tmediaplayer.setVolume(
											5, progress);
								}
							});
					layout2.addView(sbVolumeVoice);
					layout1.addView(layout2);
					break;
				case ItemVoiceMode:
					/* #2 */
					caption.setText(R.string.config_caption_voice_mode);
					/* #3 */
					help.setText(R.string.config_help_voice_mode);
					/* #4 */
					for (i = 0; i < 2; i++) {
						textView = new TextView(context);
						textView.setTextSize(captionFontsize);
						textView
								.setTextColor(i == (((Avg) context).globaldata.environment.getVoiceMode() ? 1
										: 0) ? ConfigEnableFontColor
										: ConfigDisableFontColor);
						if (i == 0) {
							textView.setText(R.string.config_disabled);
						} else if (i == 1) {
							textView.setText(R.string.config_enabled);
						}
						textView.setPadding(paddings, 0, paddings, 0);
						layout2.addView(textView);
					}
					layout1.addView(layout2);
					break;
				case ItemStore:
					/* #2 */
					caption.setText(R.string.config_caption_store);
					/* #3 */
					help.setText(R.string.config_help_store);
					/* #4 */
					for (i = 0; i < 2; i++) {
						textView = new TextView(context);
						textView.setTextSize(captionFontsize);
						// Store mode is an int; only the value 1 lights the second label, and any
						// other value lights the first.
						textView
								.setTextColor(i == (((Avg) context).globaldata.environment.getStoreMode() == 1 ? 1
										: 0) ? ConfigEnableFontColor
										: ConfigDisableFontColor);
						if (i == 0) {
							textView.setText(R.string.config_no);
						} else if (i == 1) {
							textView.setText(R.string.config_yes);
						}
						textView.setPadding(paddings, 0, paddings, 0);
						layout2.addView(textView);
					}
					layout1.addView(layout2);
					break;
				case ItemOther:
					/* #2 */
					caption.setText(R.string.config_caption_other);
					/* #3 */
					help.setText(R.string.config_help_other);
					/* #4 */
					for (i = 0; i < 2; i++) {
						textView = new TextView(context);
						textView.setTextSize(captionFontsize);
						// Reads the global flag numbered by settings.otherMenuFlagNum, inverting 0
						// to 1 and any other value to 0 when otherMenuFlagNot is set. A resulting
						// 1 lights the second label.
						int flag = ((Avg) context).globaldata.flags
								.getGlobalFlag(((Avg) context).settings.otherMenuFlagNum);
						if (((Avg) context).settings.otherMenuFlagNot) {
							flag = (flag == 0) ? 1 : 0;
						}
						textView.setTextColor(i == (flag == 1 ? 1 : 0) ? ConfigEnableFontColor
								: ConfigDisableFontColor);
						if (i == 0) {
							textView.setText(R.string.config_other_switch2);
						} else if (i == 1) {
							textView.setText(R.string.config_other_switch1);
						}
						textView.setPadding(paddings, 0, paddings, 0);
						layout2.addView(textView);
					}
					layout1.addView(layout2);
					break;
				// Reset row has text only; its action is the confirmation dialog in the click
				// listener.
				case ItemReset:
					/* #2 */
					caption.setText(R.string.config_caption_reset);
					/* #3 */
					help.setText(R.string.config_help_reset);
					break;
				// Download caption is greyed and its help text swapped when authentication.bought
				// is false.
				case ItemDownload:
					/* #2 */
					caption
							.setTextColor(((Avg) context).authentication.bought ? ConfigCaptionFontColor
									: ConfigCaptionDisabledFontColor);
					caption.setText(R.string.config_caption_data_download);
					/* #3 */
					help
							.setText(((Avg) context).authentication.bought ? R.string.config_help_data_download
									: R.string.config_help_data_download_disabled);
					break;
				}
			}
				break;
			}

			return layout0;
		}
	}

	/**
	 * Turns a visible list position into an item id by shifting past hidden rows in id order. Each
	 * test compares the already shifted value, so skips accumulate. For example, with voice and
	 * store off, position 10 becomes 12 (the other-caption row) and position 11 becomes 13 and
	 * then 14 (ItemOther).
	 */
	private int positionToItem(int position) {
		/* voiceUse */
		if (!((Avg) context).settings.voiceUse)
			if (position >= ItemVoiceVolume)
				position += 2;

		/* Store */
		if (!((Avg) context).storePackageFlag)
			if (position >= ItemStore)
				position += 1;

		/* otherMenu */
		if (!((Avg) context).settings.otherMenuUse)
			if (position >= ItemOther)
				position += 1;

		if (!((Avg) context).settings.otherMenuUse)
			if (position >= ItemDownload)
				position += 1;

		return position;
	}

	/* event listeners */
	private final AdapterView.OnItemClickListener configOnItemClickListener = new AdapterView.OnItemClickListener() {
		// Positions are mapped to item ids first, so the switch works on logical ids whichever
		// rows are hidden.
		public void onItemClick(
				AdapterView<?> adapterView,
				View view,
				int position, long id) {
			position = positionToItem(position);
			switch (position) {
			case ItemCaptionText:
			case ItemCaptionSystem:
			case ItemCaptionSound:
			case ItemCaptionOther:
				break;
			// Increment behaviour, including any wrap-around, belongs to the environment; the
			// redraw then re-reads the value.
			case ItemMessageSpeed:
				((Avg) context).globaldata.environment.incMessageSpeed();
				listConfigAdapter.notifyDataSetChanged();
				break;
			case ItemAutoSpeed:
				((Avg) context).globaldata.environment.incAutoSpeed();
				listConfigAdapter.notifyDataSetChanged();
				break;
			// Boolean settings are toggled by writing back the negation of their current value.
			case ItemSkipMode:
				((Avg) context).globaldata.environment
						.setSkipMode(!((Avg) context).globaldata.environment.getSkipMode());
				listConfigAdapter.notifyDataSetChanged();
				break;
			case ItemEffectMode:
				((Avg) context).globaldata.environment
						.setEffectMode(((Avg) context).globaldata.environment.getEffectMode() ? false
								: true);
				listConfigAdapter.notifyDataSetChanged();
				break;
			case ItemVibrationMode:
				((Avg) context).globaldata.environment
						.setVibrationMode(((Avg) context).globaldata.environment
								.getVibrationMode() ? false : true);
				listConfigAdapter.notifyDataSetChanged();
				break;
			case ItemVoiceMode:
				((Avg) context).globaldata.environment
						.setVoiceMode(((Avg) context).globaldata.environment.getVoiceMode() ? false
								: true);
				listConfigAdapter.notifyDataSetChanged();
				break;
			// Any non-zero store mode becomes 0 and 0 becomes 1.
			case ItemStore:
				((Avg) context).globaldata.environment
						.setStoreMode(((Avg) context).globaldata.environment
								.getStoreMode() != 0 ? 0 : 1);
				listConfigAdapter.notifyDataSetChanged();
				break;
			// Toggles the raw global flag (non-zero to 0, 0 to 1). The row display applies
			// otherMenuFlagNot on top, so its highlighted label flips either way.
			case ItemOther: {
				final int num = ((Avg) context).settings.otherMenuFlagNum;
				((Avg) context).globaldata.flags
						.setGlobalFlag(num,
								(((Avg) context).globaldata.flags.getGlobalFlag(num) != 0) ? 0
										: 1);
				listConfigAdapter.notifyDataSetChanged();
			}
				break;
			case ItemReset: {
				// Cancelable confirmation dialog; only the positive button changes anything.
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setMessage(R.string.config_reset_dialog_message);
				ad.setPositiveButton(R.string.config_reset_dialog_yes,
						new DialogInterface.OnClickListener() {
							// Sets both speeds to 1, skip off, effects on, vibration off, and
							// volume 50 on channels 0 to 5. Voice mode, store mode and the
							// other-menu flag are left as they are.
							public void onClick(
									DialogInterface dialog,
									int which) {
								/* 設定：リセット */
								((Avg) context).globaldata.environment
										.setMessageSpeed(1);
								((Avg) context).globaldata.environment
										.setAutoSpeed(1);
								((Avg) context).globaldata.environment
										.setSkipMode(false);
								((Avg) context).globaldata.environment
										.setEffectMode(true);
								((Avg) context).globaldata.environment
										.setVibrationMode(false);
								/* 音量：リセット */
								((Avg) context).tmediaplayer.setVolume(
										0, 50);
								((Avg) context).tmediaplayer.setVolume(
										1, 50);
								((Avg) context).tmediaplayer.setVolume(
										2, 50);
								((Avg) context).tmediaplayer.setVolume(
										3, 50);
								((Avg) context).tmediaplayer.setVolume(
										4, 50);
								((Avg) context).tmediaplayer.setVolume(
										5, 50);
								/* 表示上書き */
								listConfigAdapter.notifyDataSetChanged();
							}
						});
				// Negative button and cancel both close the dialog without changing settings.
				ad.setNegativeButton(R.string.config_reset_dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								/* なにもしない */
							}
						});
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
					}
				});
				ad.setCancelable(true);
				ad.create().show();
			}
				break;
			case ItemDownload:
				break;
			}
		}
	};

	/**
	 * Set by the gesture listener: false on each press-down, true once a long press is detected.
	 */
	private boolean longtap;

	/**
	 * Feeds each list touch to the gesture detector and returns false, so the ListView still gets
	 * the event for scrolling and item clicks.
	 */
	private final View.OnTouchListener configOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);

			return false;
		}
	};

	/**
	 * Only tracks whether the current touch became a long press. Both callbacks defer to the
	 * default implementations for their return values.
	 */
	private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener =
		new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				longtap = false;
				return super.onDown(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				longtap = true;
				super.onLongPress(e);
			}
		};
}
