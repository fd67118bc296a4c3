/*
 * Plays one video, given by the intent's "link" extra, in a VideoView titled by the "title" extra.
 * It has play/pause, stop, skip-forward and skip-back buttons and a seek bar. onCreate wires the
 * views through init, then sets the error and completion listeners and the path; playback starts
 * only through buttonPlayPauseClick. Starting playback begins a self-reposting one-second loop on
 * the shared handler that moves the seek bar and its buffer mark, and onDestroy clears that loop.
 * The skip buttons, the bar updater and the touch seek all share the cached length in
 * mediaFileLengthInMilliseconds.
 */
package com.peldelin.u12111p16178.embedded.MediaPlugin;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.peldelin.u12111p16178.R;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends Activity {

	private VideoView videodisplay;
	private SeekBar bar;

	private ImageButton playpausebutton;
	private ImageButton stopbutton;
	private ImageButton nextbutton;
	private ImageButton prevbutton;
	/**
	 * Skip step in milliseconds for the next and previous buttons: 3 seconds.
	 */
	private static int seq = 3000;
	/**
	 * Video length, refreshed from the VideoView on each play/pause toggle and by the bar updater
	 * while not positive; it stays 0 until then.
	 */
	private int mediaFileLengthInMilliseconds;
	private final Handler handler = new Handler();

	private void init() {
		videodisplay = (VideoView) findViewById(R.id.embedded_media_videoView1);
		playpausebutton = (ImageButton) findViewById(R.id.embedded_media_Vplaupausbutt);
		stopbutton = (ImageButton) findViewById(R.id.embedded_media_Vstopbutt);
		nextbutton = (ImageButton) findViewById(R.id.embedded_media_Vnextbutt);
		prevbutton = (ImageButton) findViewById(R.id.embedded_media_Vprevbutt);

		// Поставим картинки
		playpausebutton.setImageResource(R.drawable.embedded_media_play);

		stopbutton.setImageResource(R.drawable.embedded_media_stop);
		nextbutton.setImageResource(R.drawable.embedded_media_next);
		prevbutton.setImageResource(R.drawable.embedded_media_prev);
		prevbutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		playpausebutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		stopbutton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		nextbutton.setScaleType(ImageView.ScaleType.FIT_CENTER);

		bar = (SeekBar) findViewById(R.id.embedded_media_VseekBar);
		bar.setThumb(getResources().getDrawable(R.drawable.embedded_media_thumb_transparent));
		bar.setMax(99); // It means 100% .0-99
		// Returning false lets the SeekBar still handle the touch and move its thumb; every touch
		// event (down, move or up) triggers a seek.
		bar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				seekMediaPlayerToSeekBarTouch(v);
				return false;
			}
		});

		// Вешаем лисенеры
		playpausebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonPlayPauseClick();
			}
		});

		stopbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop is pause plus rewind to 0 with the play icon restored, so the next play
				// click starts from the beginning.
				playpausebutton.setImageResource(R.drawable.embedded_media_play);
				videodisplay.pause();
				videodisplay.seekTo(0);
			}
		});

		nextbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonNextClick();
			}
		});

		prevbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonPrevClik();
			}
		});
	}

	// Останавливаем проигрывание в том случае , если свернули
	@Override
	protected void onPause() {
		// Going through the toggle rather than calling pause directly also switches the icon back
		// to play.
		if (videodisplay.isPlaying()) {
			buttonPlayPauseClick();
		}
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.embedded_media_videoplayer);

		String url = getIntent().getStringExtra("link");
		String Title = getIntent().getStringExtra("title");
		this.setTitle(Title);

		init();
		// The listener is set before setVideoPath so errors raised while preparing reach it; the
		// timer finishes the activity 5000 ms later on its own thread and then cancels itself.
		videodisplay.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Close the player a few seconds after a playback error
				Timer myTimer = new Timer();
				myTimer.schedule(new TimerTask() {
				@Override
				public void run() { 
					VideoPlayer.this.finish();
					myTimer.cancel();
				}
				}, 5000);
        
				Log.d("error", "eroro");
				return false;
			}
		});
		videodisplay.setVideoPath(url);
		videodisplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoPlayingComplete();
			}
		});

	}

	@Override
	protected void onDestroy() {
		videodisplay.stopPlayback();
		// Drops the pending progress runnables so the loop stops touching views after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// PLAY_NEXT_BUTTON
	private void buttonNextClick() {
		int CurrentMSec;

		CurrentMSec = videodisplay.getCurrentPosition();

		// Example: length 10000 and position 8000 leave 2000, which is under 3000, so it jumps to
		// the end rather than to 11000; until the first toggle the length is 0, so this branch
		// seeks to 0.
		if ((mediaFileLengthInMilliseconds - CurrentMSec) < seq) {
			videodisplay.seekTo(mediaFileLengthInMilliseconds);
		} else {
			videodisplay.seekTo(CurrentMSec + seq);
		}
	}

	// PLAY_PREV_BUTTON
	private void buttonPrevClik() {
		int CurrentMSec;

		CurrentMSec = videodisplay.getCurrentPosition();

		// Example: position 2000 is under 3000, so it seeks to 0 instead of a negative position.
		if ((CurrentMSec) < seq) {
			videodisplay.seekTo(0);
		} else {
			videodisplay.seekTo(CurrentMSec - seq);
		}
	}

	private void buttonPlayPauseClick() {
		Log.d("Duration", Integer.toString(mediaFileLengthInMilliseconds));
		if (!videodisplay.isPlaying()) {
			videodisplay.start();
			playpausebutton.setImageResource(R.drawable.embedded_media_pause);
			primarySeekBarProgressUpdater();
		} else {
			videodisplay.pause();
			playpausebutton.setImageResource(R.drawable.embedded_media_play);
		}
		// Refreshes the cached length on every toggle for the skip buttons and the touch seek.
		mediaFileLengthInMilliseconds = videodisplay.getDuration();
		Log.d("Duration", Integer.toString(mediaFileLengthInMilliseconds));
	}

	private void primarySeekBarProgressUpdater() {
		if (mediaFileLengthInMilliseconds <= 0) {
			mediaFileLengthInMilliseconds = videodisplay.getDuration();
		}
		Log.d("Duration", Integer.toString(mediaFileLengthInMilliseconds));
		// Progress is position over length times 100; e.g. 30000 of 120000 ms gives 25 on the 0 to
		// 99 bar.
		bar.setProgress((int) (((float) videodisplay.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100));
		// Each run calls this method again, which posts a new runnable, so the loop keeps going
		// until onDestroy clears the handler; each run also copies the buffer percentage to the
		// secondary progress.
		Runnable notification = new Runnable() {
			public void run() {
				primarySeekBarProgressUpdater();
				secondarySeekBarProgressUpdater(videodisplay.getBufferPercentage());
			}
		};

		handler.postDelayed(notification, 1000);
	}

	// called when Seek Bar is touched
	private void seekMediaPlayerToSeekBarTouch(View v) {
		// Seeks only while playing; touches on a paused bar just move the thumb.
		if (videodisplay.isPlaying()) {
			SeekBar sb = (SeekBar) v;
			// Dividing first truncates the length: 95550 ms / 100 = 955, times progress 40 gives
			// 38200 ms.
			int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
			videodisplay.seekTo(playPositionInMillisecconds);
		}
	}

	// Seek bar buffer
	private void secondarySeekBarProgressUpdater(int percent) {
		bar.setSecondaryProgress(percent);
	}

	// When video playing complete will go this method
	private void videoPlayingComplete() {
		playpausebutton.setImageResource(R.drawable.embedded_media_play);
	}

}
