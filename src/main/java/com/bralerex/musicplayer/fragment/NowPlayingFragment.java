/*
 * Shows the current song's album art, spins it while playback runs, and alternates a native ad
 * with a close button. setSong and setSpinning may arrive before the view exists; the song and
 * spinPending are kept and applied once onViewCreated has looked up the views. updateAlbumArt sets
 * hasCover, which updateAds reads, so art is drawn before ads are updated. With a cover the ad
 * starts hidden and a countdown over the song's duration toggles it; without one it is shown after
 * a delay and any countdown is cancelled.
 */
package com.bralerex.musicplayer.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.BitmapDecoder;

public class NowPlayingFragment extends Fragment {
	private ImageView albumArt;
	private Song song;
	/**
	 * Spin state asked for while albumArt is still null; onViewCreated applies it once.
	 */
	private boolean spinPending;
	private RotateAnimation rotateAnimation;
	/**
	 * Path of the last song whose art was drawn; a call with the same path skips decoding again.
	 */
	private String lastKey = null;
	private Context context;
	private NativeExpressAdView adView;
	private TextView closeAdsView;
	private CountDownTimer adTimer;
	/**
	 * True only when a decoded bitmap was drawn; decides which branch updateAds takes.
	 */
	private boolean hasCover;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_playing_player, container, false);
		// One full turn about the view's centre every 30000 ms, repeated forever at constant
		// speed; setSpinning starts and clears this same object.
		rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(30000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		return view;
	}
	
	public void updateAds() {
		if (hasCover) {
			adView.setVisibility(View.INVISIBLE);
			startAdTimer(adView);
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(AppConstants.adRequest);
				}
			}, 1000);
			// A running countdown would hide the ad again at its next multiple of 12 seconds, so
			// it is stopped in this branch.
			if (adTimer != null) {
				adTimer.cancel();
				adTimer = null;
			}
		}
	}
	
	public void setSong(Context context, Song song) {
		this.context = context;
		this.song = song;
		if (albumArt != null) {
			updateAlbumArt();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		albumArt = (ImageView)this.getActivity().findViewById(R.id.iv_song_avatar);
		adView = (NativeExpressAdView)this.getActivity().findViewById(R.id.nav_ads);
		// The close button appears only after an ad has loaded; the field is read when the
		// callback fires, and it is assigned two statements below, before updateAds starts any
		// load.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				closeAdsView.setVisibility(View.VISIBLE);
			}
		});
		closeAdsView = (TextView)this.getActivity().findViewById(R.id.tv_close_ads);
		closeAdsView.setVisibility(View.GONE);
		closeAdsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAd();
			}
		});
		// Draws art first so hasCover is current when updateAds reads it.
		updateAlbumArt();
		setSpinning(spinPending);
		updateAds();
	}
	
	private void updateAlbumArt() {
		if (song == null) {
			albumArt.setImageResource(R.drawable.ic_img_song_default_big);
			hasCover = false;
			lastKey = null;
			return;
		}
		
		String key = song.getPath();
		// Same path as the last draw: nothing is redrawn and hasCover keeps its earlier value.
		if (lastKey != null && lastKey.equals(key)) {
			return;
		}
		
		lastKey = key;
		if (song.getPicture() != null) {
			// getDimension gives pixels as a float; the cast truncates, and the result is passed
			// as both target width and height.
			int size = (int)getActivity().getResources().getDimension(R.dimen.dp_big_image_size);
			Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(song.getPicture(), size, size);
			if (bitmap != null) {
				albumArt.setImageBitmap(bitmap);
				hasCover = true;
				return;
			}
		}
		hasCover = false;
		albumArt.setImageResource(R.drawable.ic_img_song_default_big);
	}
	
	public void setSpinning(boolean spinning) {
		if (albumArt != null) {
			if (spinning) {
				albumArt.startAnimation(rotateAnimation);
			} else {
				albumArt.clearAnimation();
			}
		} else {
			// Stored only while the view is missing; once albumArt exists the flag is no longer
			// written.
			spinPending = spinning;
		}
	}
	
	private void hideAd() {
		if (adView.getVisibility() == View.VISIBLE) {
			adView.setVisibility(View.INVISIBLE);
		}
		
		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
		
		closeAdsView.setVisibility(View.GONE);
	}
	
	private void startAdTimer(final NativeExpressAdView adView) {
		// Reached only when hasCover is true, which implies a song; its duration string is parsed
		// as whole milliseconds and parseLong throws if it is not a number.
		long duration = Long.parseLong(song.getDuration());
		
		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
		
		adTimer = new CountDownTimer(duration, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Whole seconds left. Every multiple of 12 is also a multiple of 3, so at 36 s the
				// ad always ends the tick hidden, while at 33 s a hidden ad is shown and reloaded.
				long timeLeft = millisUntilFinished / 1000;
				if (timeLeft % 3 == 0 && adView.getVisibility() != View.VISIBLE) {
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(AppConstants.adRequest);
				}
				if (timeLeft % 12 == 0 && adView.getVisibility() == View.VISIBLE) {
					adView.setVisibility(View.INVISIBLE);
					closeAdsView.setVisibility(View.GONE);
				}
			}
			@Override
			public void onFinish() {
				// Drops the finished timer so later code sees no running countdown.
				adTimer.cancel();
				adTimer = null;
			}
		};
		
		adTimer.start();
	}
	
	@Override
	public void onDestroyView() {
		// onViewCreated starts the countdown again through updateAds.
		if (adTimer != null) {
			adTimer.cancel();
			adTimer = null;
		}
		super.onDestroyView();
	}
}
