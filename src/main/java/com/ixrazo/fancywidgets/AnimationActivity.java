/*
 * Plays a looping video from external storage on a SurfaceView. surfaceCreated builds and prepares
 * the MediaPlayer, and onPause and onDestroy release it and clear the state flags. Playback is
 * gated on two flags: prepared, set in onPrepared, and videoSizeKnown, set by a non-zero size
 * report. Whichever callback sets the second flag calls startPlayback.
 */
package com.ixrazo.fancywidgets;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

public class AnimationActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	private int videoWidth; 
	private int videoHeight; 

	private MediaPlayer mediaPlayer;
	private SurfaceView preview; 
	private SurfaceHolder previewHolder; 

	/**
	 * Both flags must be true before startPlayback runs. That call needs videoWidth and
	 * videoHeight already set.
	 */
	private boolean videoSizeKnown = false; 
	private boolean prepared = false;

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void resetState() {
		videoWidth = 0; 
		videoHeight = 0; 
		videoSizeKnown = false; 
		prepared = false;
	}

	private void startPlayback() {
		Log.d("AnimationActivity", "mPreview Width:" + preview.getWidth() + ", Height:" + preview.getHeight() + ", mVideoWidth:" + videoWidth + ", mVideoHeight:" + videoHeight);
		// The surface buffer is fixed to the video's own dimensions, for example 480x320, not to
		// the view's measured size.
		previewHolder.setFixedSize(videoWidth, videoHeight);
		mediaPlayer.start();
	}

	@Override 
	public void onCreate(Bundle icicle) { 
		super.onCreate(icicle); 

		setContentView(R.layout.animation);

		preview = (SurfaceView) findViewById(R.id.forecastvideo); 
		previewHolder = preview.getHolder();
		previewHolder.addCallback(this);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
		resetState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releasePlayer();
		resetState();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (prepared && videoSizeKnown) {
			startPlayback();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Zero sizes are ignored, so videoSizeKnown stays false and playback never starts with a
		// 0x0 buffer.
		if (width == 0 || height == 0) {
			return;
		}
		videoSizeKnown = true; 
		videoWidth = width; 
		videoHeight = height; 
		if (prepared && videoSizeKnown) {
			startPlayback();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Flags are cleared first, so state left over from an earlier player cannot let the new
		// one start before it reports its own size.
		resetState();
		try {
			Uri media = Uri.parse(new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets//animation/weather_sunny.mp4").getAbsolutePath());
			mediaPlayer = new MediaPlayer(); 
			mediaPlayer.setLooping(true);
			mediaPlayer.setDataSource(this, media);
			mediaPlayer.setDisplay(previewHolder);
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			Log.e("AnimationActivity", "Unable to play video", e);
			// Any failure while building the player releases it and leaves mediaPlayer null, so
			// the later release calls do nothing.
			releasePlayer();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
}
