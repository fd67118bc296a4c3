/*
 * Plays an audio stream from the "link" extra, with play/pause, stop and 3-second skip buttons
 * plus a seek bar. onCreate builds the controls in init, prepares the MediaPlayer synchronously
 * and starts playback through buttonPlayPauseClick. If setDataSource or prepare throws, the player
 * is released and set to null, the controls are disabled, and the activity finishes after five
 * seconds. While audio plays, primarySeekBarProgressUpdater reposts itself on handler every second
 * to move the bar, and the buffering listener fills the secondary progress. onDestroy stops and
 * releases the player and removes pending handler callbacks.
 */
package com.peldelin.u12111p16178.embedded.MediaPlugin;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.Toast;

import com.peldelin.u12111p16178.R;

import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayer extends Activity {
	/**
	 * Skip step in milliseconds for the next and previous buttons, so 3000 is 3 seconds.
	 */
	private static int seq=3000; 
	private ImageButton playpausebutton;
	private ImageButton stopbutton;
	private ImageButton nextbutton;
	private ImageButton prevbutton;
	private SeekBar bar;
	private MediaPlayer musicplayer;
	/**
	 * Duration read from the player on each play/pause click; the skip, seek and progress code use
	 * it.
	 */
	private int mediaFileLengthInMilliseconds; 
	/**
	 * Created with the activity on the main thread and used to schedule the progress updates.
	 */
	private final Handler handler = new Handler();
	private void init()
	{
		ImageView backgroun=(ImageView)findViewById(R.id.embedded_media_imageView1);
		backgroun.setImageResource(R.drawable.embedded_media_background);
		backgroun.setScaleType(ScaleType.FIT_XY);
		playpausebutton=(ImageButton)findViewById(R.id.embedded_media_plaupausbutt);
		stopbutton=(ImageButton)findViewById(R.id.embedded_media_stopbutt);
		nextbutton=(ImageButton)findViewById(R.id.embedded_media_nextbutt);
		prevbutton=(ImageButton)findViewById(R.id.embedded_media_prevbutt);
		playpausebutton.setImageResource(R.drawable.embedded_media_play);
		stopbutton.setImageResource(R.drawable.embedded_media_stop);
		nextbutton.setImageResource(R.drawable.embedded_media_next);
		prevbutton.setImageResource(R.drawable.embedded_media_prev);
		prevbutton.setScaleType(ScaleType.FIT_CENTER);
		playpausebutton.setScaleType(ScaleType.FIT_CENTER);
		stopbutton.setScaleType(ScaleType.FIT_CENTER);
		nextbutton.setScaleType(ScaleType.FIT_CENTER);
		bar=(SeekBar)findViewById(R.id.embedded_media_seekBar);
		bar.setThumb(getResources().getDrawable(R.drawable.embedded_media_thumb_transparent));
		// Progress is written as a percentage; ProgressBar clamps values above the maximum, so the
		// end of the track shows as 99.
		bar.setMax(99); 
		bar.setOnTouchListener(new View.OnTouchListener() {
			    @Override  
			    public boolean onTouch(View v, MotionEvent event) {  
			    		MusicPlayer.this.seekMediaPlayerToSeekBarTouch(v);
			    		// Returning false lets the SeekBar handle the touch as well, so its thumb
			    		// still moves.
			    		return false;
			    }  
			});
		playpausebutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MusicPlayer.this.buttonPlayPauseClick();
			}
		});
		stopbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Pauses and rewinds instead of calling MediaPlayer.stop, which keeps the player
				// prepared so the next play only needs start.
				MusicPlayer.this.playpausebutton.setImageResource(R.drawable.embedded_media_play);
				MusicPlayer.this.musicplayer.pause();
		    	MusicPlayer.this.musicplayer.seekTo(0);
			}
		});
		nextbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MusicPlayer.this.buttonNextClick();
			}
		});
		prevbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MusicPlayer.this.buttonPrevClik();
			}
		});
		
	}
	
	protected void onDestroy() {
		// musicplayer is null here if preparation failed in onCreate.
		if(musicplayer!=null){musicplayer.stop();musicplayer.release();}
		// the progress update must not reach the released player
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		
	};
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.embedded_media_musicplayer);
        // Both extras are set by MediaPlugin when it launches this screen.
        String url = getIntent().getStringExtra("link");
        String Title = getIntent().getStringExtra("title");
        setTitle(Title);
        init();
        musicplayer=new MediaPlayer();
        musicplayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				MusicPlayer.this.secondarySeekBarProgressUpdater(percent);
			}
		});
        musicplayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				MusicPlayer.this.songPlayingComplete();
			}
		});
      try {  
    	  musicplayer.setDataSource(url);
    	  // prepare blocks the calling thread, here the UI thread, until the stream is ready or
    	  // fails.
    	  musicplayer.prepare();  
    	}catch(Exception e){
    		try{
    	    musicplayer.release();
    		}catch(Exception e2){}
    		finally {musicplayer=null;}
    	  Log.d("Error media player", e.toString());
    	  e.printStackTrace();
    	  Toast.makeText(this, "Invalid audio source", Toast.LENGTH_LONG).show();
    	  // the controls need a player, so they stay off until the screen closes
    	  for (View control : new View[] {playpausebutton, stopbutton, nextbutton, prevbutton, bar})
    		  control.setEnabled(false);
    	  
    	  // A local handler that schedules finish five seconds after the toast.
    	  final Handler handler = new Handler(); 
          handler.postDelayed(new Runnable() { 
               @Override 
               public void run() { 
                     finish(); 
               } 
          }, 5000); 
    		  // Returns before the error listener is attached and before playback starts.
    		  return;}
      musicplayer.setOnErrorListener(new OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The timer thread calls finish after 7000 ms, then cancels itself so the thread ends
			// after its one task.
			Timer myTimer=new Timer();
			myTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					finish();
					myTimer.cancel();
				}
			}, 7000);
			Log.d("error","eroro");
			// Returning false makes MediaPlayer also call the completion listener, which resets
			// the play icon.
			return false;
		}
	});
      
      // Starts playback and sets mediaFileLengthInMilliseconds, which the skip and seek handlers
      // depend on.
      buttonPlayPauseClick();
	}
	
	private void buttonNextClick() {
	    // With a 60000 ms track at 58500 ms, 1500 is less than 3000, so playback jumps to 60000;
	    // at 10000 ms it jumps to 13000.
	    int position=musicplayer.getCurrentPosition();
	    if(mediaFileLengthInMilliseconds-position<seq) musicplayer.seekTo(mediaFileLengthInMilliseconds); 
	    else musicplayer.seekTo(seq+position);
	}
	private void buttonPrevClik() {
		int position=musicplayer.getCurrentPosition();
		 // At 2000 ms playback returns to 0; at 10000 ms it goes to 7000.
		 if(position<seq) musicplayer.seekTo(0); 
		 else musicplayer.seekTo(position-seq);
	}
	private void buttonPlayPauseClick() {
		// Refreshed on every click, so the skip and seek code always uses the current duration.
		mediaFileLengthInMilliseconds =musicplayer.getDuration(); 
		  if (!musicplayer.isPlaying()){
		     musicplayer.start();
		  playpausebutton.setImageResource(R.drawable.embedded_media_pause);
		 }else {
		 musicplayer.pause();
		 playpausebutton.setImageResource(R.drawable.embedded_media_play);
		 }

		 // Runs on both branches; after a pause it sets the bar once and does not post again.
		 primarySeekBarProgressUpdater();
	}

	  private void primarySeekBarProgressUpdater() {
		  // The float division avoids integer truncation: 30000 of 120000 ms gives 0.25 × 100 =
		  // 25.
		  bar.setProgress((int)(((float)musicplayer.getCurrentPosition()/mediaFileLengthInMilliseconds)*100)); 

		  // The chain of updates ends on the first run that finds the player paused or finished.
		  if (musicplayer.isPlaying()) {
		     Runnable notification = new Runnable() {
		          public void run() {
		        	  MusicPlayer.this.primarySeekBarProgressUpdater();
		         }
		    };
		    handler.postDelayed(notification,1000);
		  }
		}
	  
	  

	  private void seekMediaPlayerToSeekBarTouch(View v) {
		  if(musicplayer.isPlaying()){
		     SeekBar sb = (SeekBar)v;
		     // Dividing first gives, for a 120000 ms track at progress 25, 1200 × 25 = 30000 ms;
		     // touches while paused do not seek.
		     int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
		     musicplayer.seekTo(playPositionInMillisecconds);
		  }
		}

	  private void secondarySeekBarProgressUpdater(int percent) {

		  // percent is the share of the stream buffered so far, shown as the bar's secondary
		  // progress.
		  bar.setSecondaryProgress(percent);
		 }
	  
	  private void songPlayingComplete()
	  {
		  // Only the icon changes; calling start after completion replays the track from the
		  // beginning.
		  playpausebutton.setImageResource(R.drawable.embedded_media_play);
	  }
}
