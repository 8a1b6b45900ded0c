/*
 * Splash screen that writes first-launch theme defaults, then opens MAct once at least 1500 ms
 * have passed in total, and finishes itself.
 */
package com.rendalin.gifkiller.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;

import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.dialog.AppUtils;
import com.rendalin.gifkiller.dialog.SettingStore;

public class LoadingAct extends PostingAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_loading);
		AppUtils.setupWindow(this, false, true);

		final ImageView img = (ImageView) findViewById(R.id.img);
		final long startTime = System.currentTimeMillis();
		// When the launch only brought an existing task to the front, the splash closes without
		// starting MAct again.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		saveDefaultThemes();

		// Only the time spent in saveDefaultThemes counts toward the 1500 ms. For example, a cost
		// of 300 ms gives a 1200 ms timer that ticks every 240 ms, and the ticks do nothing.
		long cost = System.currentTimeMillis() - startTime;
		if (cost >= 1500) {
			startActivity(new Intent(this, MAct.class));
			finish();
		} else {
			new CountDownTimer(1500 - cost, (1500 - cost) / 5) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					startActivity(new Intent(LoadingAct.this, MAct.class));
					overridePendingTransition(R.anim.re_in_alpha, R.anim.re_out_alpha);
					finish();
				}
			}.start();
		}
	}

	/**
	 * On first launch, stores the default light theme.
	 */
	private void saveDefaultThemes() {
		SettingStore settings = AppMain.getInstance().getSettings();

		boolean hadUse = settings.get("APP_EVER_USED", false);
		if (!hadUse) {
			saveThemeId(R.style.ThemeLight1);
			saveLightThemeId(R.style.ThemeLight1);

			// The flag is set after the theme writes, so later launches skip them.
			settings.put("APP_EVER_USED", true);
		}
	}
}
