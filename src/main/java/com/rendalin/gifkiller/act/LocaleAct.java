/*
 * Language settings screen. A header row shows the locale stored under CUR_LOCALE_INFO_VAL with a
 * checked box, and a list fed by LocaleAdapter holds every TenorApi.Language sorted by English
 * name. While the screen is resumed, a LocaleChangedReceiver listens for the locale-change
 * broadcast and refreshes the header. The receiver is unregistered on pause.
 */
package com.rendalin.gifkiller.act;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.adapter.LocaleAdapter;
import com.rendalin.gifkiller.broadcast.LocaleChangedReceiver;
import com.rendalin.gifkiller.tenor.TenorApi.Language;
import com.rendalin.gifkiller.dialog.ColorUtils;
import com.rendalin.gifkiller.dialog.SettingStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocaleAct extends BaseThemeAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_locale);
		initViews();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This is called after super so the slide-out-to-right animation replaces the default exit
		// for this finish.
		overridePendingTransition(R.anim.tran_stay, R.anim.slide_out_right);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// A translucent black is blended over a theme color to give the back button a darker
		// background than the toolbar.
		int backBg = ColorUtils.ColorBlender.blend(0x24000000, ColorUtils.getThemeColor(10));
		findViewById(R.id.back).setBackgroundDrawable(ColorUtils.createBackground(backBg, 0));
		TextView header = (TextView) findViewById(R.id.toolbar).findViewById(R.id.title);
		header.setText(getResources().getString(R.string.lang_locale));

		final CheckBox checkBox = (CheckBox) findViewById(R.id.tcheck);
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setChecked(true);
		// the current-locale checkbox is display only
		checkBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		showCurrentLocale();
		findViewById(R.id.action1).setVisibility(View.GONE);

		// init localeAdapter
		recyclerView = (RecyclerView) findViewById(R.id.listview);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		final LocaleAdapter localeAdapter = new LocaleAdapter();
		recyclerView.setAdapter(localeAdapter);

		// sort locales
		List<Language> locales = new ArrayList<>(Arrays.asList(Language.values()));
		Collections.sort(locales, new Comparator<Language>() {
			@Override
			public int compare(Language o1, Language o2) {
				return compareByEnglishName(o1, o2);
			}

			public int compareByEnglishName(Language a, Language b) {
				// String.compareTo is case-sensitive and compares UTF-16 code units, so a name
				// starting with an uppercase letter sorts before one starting with a lowercase
				// letter. For example, "Zulu" comes before "arabic".
				return a.englishName.compareTo(b.englishName);
			}
		});

		localeAdapter.setLocales(locales);
	}

	private void showCurrentLocale() {
		SettingStore cfg = AppMain.getInstance().getSettings();
		// English's id is the fallback when no locale has been stored yet.
		int curLocaleId = cfg.get("CUR_LOCALE_INFO_VAL", Language.English.id);

		TextView ttitle = (TextView) findViewById(R.id.ttitle);
		ImageView timg = (ImageView) findViewById(R.id.timg);
		CheckBox tcheck = (CheckBox) findViewById(R.id.tcheck);

		Language locale = Language.fromId(curLocaleId);
		ttitle.setText(locale.englishName + " - " + locale.nativeName);
		tcheck.setChecked(true);
		timg.setImageResource(locale.flagResId);
	}

	private LocaleChangedReceiver localeReceiver;
	private LocaleChangedReceiver.LocaleListener localeReceiverListener;
	RecyclerView recyclerView;


	@Override
	protected void onResume() {
		super.onResume();
		// The null check keeps a repeated onResume from registering a second receiver. The
		// listener is created once and reused for every new receiver.
		if (localeReceiver == null) {
			if (localeReceiverListener == null) {
				localeReceiverListener = new LocaleChangedReceiver.LocaleListener() {
					@Override
					public void onLocaleChanged(int localeId) {
						showCurrentLocale();
					}
				};
			}
			localeReceiver = new LocaleChangedReceiver(localeReceiverListener);
			IntentFilter filter = new IntentFilter();
			filter.addAction("LocaleChangedReceiver.ON_LOCALE_CHANGE");
			registerReceiver(localeReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (localeReceiver != null) {
			// Nulling the field lets the next onResume register a fresh receiver. Broadcasts sent
			// while the screen is paused are not received, and onResume does not refresh the
			// header for them.
			unregisterReceiver(localeReceiver);
			localeReceiver = null;
		}
	}
}
