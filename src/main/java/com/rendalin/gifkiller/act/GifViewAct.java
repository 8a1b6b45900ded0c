/*
 * Shows one stored GIF, chosen by the "tid" intent extra, and lets the user toggle its favorite
 * state or share it. The GIF is read from a local file named by CommonUtils.md5Hex of the first
 * item's URL plus ".gif". Glide loads that file at once and again after a delay, with one listener
 * hiding the loading view. Each favorite toggle updates the store and is announced by a broadcast.
 */
package com.rendalin.gifkiller.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.tenor.model.GifBundle;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.dialog.GlideOptions;
import com.rendalin.gifkiller.dialog.ShareHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class GifViewAct extends PostingAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_gif_view);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		initBase();

		TextView cTitle = (TextView) findViewById(R.id.cTitle);
		String tId = getIntent().getStringExtra("tid");
		// A null result means the id is not in the store, so the screen closes and shows a toast
		// before any view is wired up.
		final GifBundle gif = AppMain.getInstance().getFavoriteStore().getGif(tId);
		if (null == gif) {
			finish();
			showToast(getResources().getString(R.string.view_wait_load));
			return;
		}

		cTitle.setText(gif.getTitle());
		// GIF_DIR is joined to the name with no separator, so it must end with one. The delayed
		// reload and the share button both read this same path.
		gifFile = new File(CommonUtils.GIF_DIR + CommonUtils.md5Hex(gif.firstItem().getUrl()) + ".gif");

		TextView title = (TextView) findViewById(R.id.title);
		image = (ImageView) findViewById(R.id.img);
		final ImageView fav = (ImageView) findViewById(R.id.fav);
		ImageView share = (ImageView) findViewById(R.id.share);
		// The state is kept in a final mutable holder because the anonymous click listener cannot
		// reassign a captured local. It starts from the store and picks the icon.
		final AtomicBoolean favorited = new AtomicBoolean(AppMain.getInstance().getFavoriteStore().isFavorite(gif.getId()));
		if (favorited.get())
			fav.setImageResource(R.drawable.ic_fav);
		else
			fav.setImageResource(R.drawable.ic_fav_border);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.fav: {
						if (favorited.get()) {
							fav.setImageResource(R.drawable.ic_fav_border);
							AppMain.getInstance().getFavoriteStore().removeFavorite(gif.getId());
						} else {
							fav.setImageResource(R.drawable.ic_fav);
							AppMain.getInstance().getFavoriteStore().addFavorite(gif.getId());
						}
						// The flip comes after the store call and before the broadcast, so the
						// broadcast action reflects the new state.
						favorited.set(!favorited.get());

						// FAV or UNFAV for the new state, with the id under "tid".
						Intent tenorIntent = new Intent(favorited.get() ? "TenorGifFavChangedReceiver.ON_TENOR_FIF_FAV" : "TenorGifFavChangedReceiver.ON_TENOR_FIF_UNFAV");
						tenorIntent.putExtra("tid", gif.getId());
						sendBroadcast(tenorIntent);
						break;
					}
					case R.id.share: {
						ShareHelper.shareFile(GifViewAct.this, gifFile);
						break;
					}
				}
			}
		};
		fav.setOnClickListener(listener);
		share.setOnClickListener(listener);

		title.setText(gif.getTitle());

		// Both callbacks only hide the loading view and return false, so Glide still finishes the
		// request itself and sets the drawable into the image on success. The first load and the
		// reload share this listener.
		final RequestListener<GifDrawable> requestListener = new RequestListener<GifDrawable>() {
			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
				hideLoading();
				return false;
			}

			@Override
			public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
				hideLoading();
				return false;
			}
		};

		Glide.with(this)
				.asGif()
				.listener(requestListener)
				.apply(GlideOptions.GIF_OPTIONS)
				.load(gifFile)
				.into(image);
		// load again once the file has been written
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// The reload runs only once, after 500 ms. If the file is still missing or empty
				// then, the first load's result stays. A screen closed by then loads nothing.
				if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
					return;
				if (gifFile.exists() && gifFile.length() > 0)
					Glide.with(GifViewAct.this)
							.asGif()
							.listener(requestListener)
							.apply(GlideOptions.GIF_OPTIONS)
							.load(gifFile)
							.into(image);
			}
		}, 500);

	}

	@Override
	public void onBackPressed() {
		// From Lollipop on, finishAfterTransition runs any exit transition in reverse before
		// finishing. Older versions fall back to a plain back press.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			ActivityCompat.finishAfterTransition(this);
		else
			super.onBackPressed();
	}

	private void hideLoading() {
		// This can run twice when the reload also completes, and setting GONE again has no further
		// effect.
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	/**
	 * These are fields rather than locals because the delayed reload and the share click read them
	 * after onCreate returns.
	 */
	ImageView image;
	File gifFile;
}
