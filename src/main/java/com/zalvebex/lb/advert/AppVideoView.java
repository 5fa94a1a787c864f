/*
 * A VideoView that remembers where playback paused so it can continue from that point: onPause
 * stores the current position and pauses, and onResume seeks back to it and starts. It also holds
 * a skip allowance read from the ad when it is built.
 */
package com.zalvebex.lb.advert;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.zalvebex.lb.module.AppAd;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppLog;

public class AppVideoView extends VideoView{
	int lastPausedPosition = 0;
	boolean pendingResume = false;
	public void setLastPausedPosition(int lastPausedPosition) {
		this.lastPausedPosition = lastPausedPosition;
	}
	boolean autoPlay=true;
	static final int DEFAULT_SKIP_ALLOW_TIME=400;
	int skipAllowTime;
	public AppVideoView(Context context, AppAd ad)
	{
		super(context);
		// The ad must not be null, because its skip allowance is read here.
		this.skipAllowTime = ad.getAllowSkip();
	}
	protected MediaPlayer mediaPlayer;
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
	public int getLastPausedPosition() {
		return lastPausedPosition;
	}
	public int getSkipAllowTime() {
		return skipAllowTime;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Matches the surface size to the size just laid out, on every layout pass.
        getHolder().setSizeFromLayout();
    }
    public void onPause () {
		lastPausedPosition = getCurrentPosition();
		AppLog.d("", ATNativeAdOptions.decodeString("") +lastPausedPosition);
		pause();
	}
	public void onResume () {
		AppLog.d("", ATNativeAdOptions.decodeString("") + lastPausedPosition);
		// Seeking before start makes playback continue from the saved position, and a saved value
		// of 0 restarts from the beginning.
		seekTo(lastPausedPosition);
		start();
	}
	public void start() {
		super.start();
		AppLog.d("",AppEncryption.decodeString(""));
		// Every start clears this flag, including the start called from onResume.
		pendingResume = false;
	}
}
