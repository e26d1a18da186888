package com.lorrato.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.lorrato.R;
import com.quavilio.commons.util.NetworkUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LorraToPlayerFragment extends Fragment implements OnSeekBarChangeListener {

	public enum MediaPlayerState {
		MEDIA_PLAYER_IDLE, 
		MEDIA_PLAYER_BUFFERING, 
		MEDIA_PLAYER_PLAYING,
		MEDIA_PLAYER_PAUSED 
	};

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement.
	 */
	public interface MediaPlayerCallbacks {
		void onPlayerPlay(MediaPlayer mp);
		void onPlayerPause(MediaPlayer mp);
		void onPlayerStateChange(MediaPlayerState newState);
		void onPlayerNext(MediaPlayer mp);
		void onPlayerPrevious(MediaPlayer mp);
		void onPlayerBufferingUpdate(MediaPlayer mp, int percent);
	}

	private static final Logger LOG = LoggerFactory
			.getLogger(LorraToPlayerFragment.class);

	/**
	 * A dummy implementation of the {@link MediaPlayerCallbacks} interface that
	 * does nothing. Used only when this fragment is not attached to an
	 * activity.
	 */
	private static MediaPlayerCallbacks sDummyMediaPlayerCallbacks = new MediaPlayerCallbacks() {
		@Override
		public void onPlayerPlay(MediaPlayer mp) {
		}

		@Override
		public void onPlayerPause(MediaPlayer mp) {
		}

		@Override
		public void onPlayerNext(MediaPlayer mp) {
		}

		@Override
		public void onPlayerPrevious(MediaPlayer mp) {
		}

		@Override
		public void onPlayerBufferingUpdate(MediaPlayer mp, int percent) {
		}

		@Override
		public void onPlayerStateChange(MediaPlayerState newState) {
		}
	};
	
	private WifiLock mWifiLock;
	
	private AudioManager audioManager;

	/**
	 * The {@link MediaPlayerCallbacks} this fragment is currently interacting
	 * with. Set by the containing activity when it attaches to the fragment.
	 */
	private MediaPlayerCallbacks callbacks = sDummyMediaPlayerCallbacks;
	
	private TextView title, loading, nextup;

	private ImageButton playBtn;

	private TextView liveBtn;

	private SeekBar seekbar;

	private Boolean podcast = false;

	private AnimationDrawable antenna;

	private Handler handler = new Handler();
	
	/**
	 * Updates the seek bar with the current position once a second.
	 */
	private Runnable seekBarRefresh = new Runnable() {
		public void run() {
			seekBarRefresh();
			// The runnable reposts itself every 1000 ms until removeCallbacks stops it.
			handler.postDelayed(seekBarRefresh, 1000);
		}
	};
	
	private MediaPlayer mediaPlayer;

	private MediaPlayerState state;

	private OnPreparedListener mOnPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
				// Playback starts only if the state is still BUFFERING, so a prepare that finishes
				// after onDestroy has set IDLE does not start sound.
				if ( state == MediaPlayerState.MEDIA_PLAYER_BUFFERING )
					playAudio();
		}
	};

	private OnCompletionListener mOnCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
				// Completion in IDLE or BUFFERING only moves to IDLE. In PAUSED or PLAYING it also
				// stops and resets the player, and clears the playing layout, notification and seek
				// bar refresh.
				if ( (state == MediaPlayerState.MEDIA_PLAYER_IDLE) || (state == MediaPlayerState.MEDIA_PLAYER_BUFFERING) ) 
					changeState(MediaPlayerState.MEDIA_PLAYER_IDLE);
				else {
					changeState(MediaPlayerState.MEDIA_PLAYER_IDLE);
					stopAudio();
					clearNotification();
					handler.removeCallbacks(seekBarRefresh);
				}
		}
	};

	private OnBufferingUpdateListener mOnBufferingUpdateListener = new OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (callbacks != null)
				callbacks.onPlayerBufferingUpdate(mp, percent);
		}
	};
	
	private OnErrorListener mOnErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			changeState(MediaPlayerState.MEDIA_PLAYER_IDLE);
			stopMediaPlayer(mp);
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener for it.
			return true;
		}
	};
	
	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof MediaPlayerCallbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's MediaPlayerCallbacks.");
		}

		// This replaces the no-op callbacks, which receive all events before the fragment is
		// attached.
		callbacks = (MediaPlayerCallbacks) activity;
	}

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create wifi lock to prevent stoping stream
		mWifiLock = ((WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
				LorraToPlayerFragment.class.getSimpleName());
		audioManager = ((AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE));
	}

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.player_view, container, false);
	}

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		playBtn = (ImageButton) view.findViewById(R.id.play_btn);
		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Taps in IDLE or BUFFERING are ignored; playback from those states starts
					// only through playAudio(String).
					if (state == MediaPlayerState.MEDIA_PLAYER_PLAYING) {
						pauseAudio();
					} else if (state == MediaPlayerState.MEDIA_PLAYER_PAUSED) {
						playAudio();
					}
			}
		});

		seekbar = (SeekBar) view.findViewById(R.id.player_seekbar);
		seekbar.setOnSeekBarChangeListener(this);

		liveBtn = (TextView) view.findViewById(R.id.live_btn);
		liveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPodcast(false);
			}
		});

		title = (TextView) view.findViewById(R.id.player_title);
		loading = (TextView) view.findViewById(R.id.player_loading);
		nextup  = (TextView) view.findViewById(R.id.player_nextup);
		nextup.setSelected(true);
		// The antenna view's background must be an AnimationDrawable, or this cast throws.
		antenna = (AnimationDrawable) ((ImageView) view.findViewById(R.id.player_antenna)).getBackground();
	}

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onViewCreated, so the views used by preparePlayerLayout and changeState
		// already exist.
		initMediaPlayer();
	}

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The IDLE change touches no views, only the callbacks. stopAudio then releases the Wi-Fi
		// lock and resets the play button and antenna, and the player itself is released.
		changeState(MediaPlayerState.MEDIA_PLAYER_IDLE);
		stopAudio();
		clearNotification();
		antenna.stop();
		handler.removeCallbacks(seekBarRefresh);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Starts buffering the given source; playback begins once prepared.
	 * @param source
	 */
	public void playAudio(String source) {
		if (getActivity() != null && mediaPlayer != null) {
			// Stop and reset return the player to the Idle state, the only state in which
			// setDataSource is accepted.
			stopMediaPlayer(mediaPlayer);
			try {
				mediaPlayer.setDataSource(source);
				mediaPlayer.prepareAsync();
				// The layout and state are set only after prepareAsync returns; if any call above
				// throws, they stay as they were. The layout is set for each source, also when the
				// state is already BUFFERING.
				preparePlayerLayout();
				changeState(MediaPlayerState.MEDIA_PLAYER_BUFFERING);
			} catch (IllegalArgumentException e) {
				LOG.error(e.getMessage(), e);
			} catch (SecurityException e) {
				LOG.error(e.getMessage(), e);
			} catch (IllegalStateException e) {
				LOG.error(e.getMessage(), e);
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	public void playAudio() {
		// With no network available, nothing happens: the player is not started and the state
		// stays as it was.
		if ( (getActivity() != null && mediaPlayer != null) && (NetworkUtils.isNetworkAvailable(getActivity())) ) {
			// PLAYING first, so that playMediaPlayer holds the Wi-Fi lock while the stream plays.
			changeState(MediaPlayerState.MEDIA_PLAYER_PLAYING);
			playMediaPlayer(mediaPlayer);
		}
	}

	public void pauseAudio() {
		if (getActivity() != null && mediaPlayer != null) {
			pauseMediaPlayer(mediaPlayer);
			changeState(MediaPlayerState.MEDIA_PLAYER_PAUSED);
		}
	}

	/**
	 * This does not change the state; callers set it themselves.
	 */
	public void stopAudio() {
		if (getActivity() != null && mediaPlayer != null) {
			playBtn.setSelected(false);
			antenna.stop();
			antenna.selectDrawable(0);
			stopMediaPlayer(mediaPlayer);
		}
	}

	public boolean isPlaying() {
		// Returns false while detached or before the player exists.
		if (getActivity() != null && mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	private void initMediaPlayer() {
		// The layout is reset on every call, but the player itself is built only once per fragment
		// instance.
		preparePlayerLayout();
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			// This keeps the CPU awake during playback with the screen off; the Wi-Fi lock from
			// onCreate keeps the stream's network up.
			mediaPlayer.setWakeMode(getActivity(),
					PowerManager.PARTIAL_WAKE_LOCK);
			mediaPlayer.setLooping(false);
			mediaPlayer.setOnPreparedListener(mOnPreparedListener);
			mediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
			mediaPlayer.setOnCompletionListener(mOnCompletionListener);
			mediaPlayer.setOnErrorListener(mOnErrorListener);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			changeState(MediaPlayerState.MEDIA_PLAYER_IDLE);
		}
	}

	/**
	 * Updates the layout and notifies the callbacks when the state changes.
	 * @param newState
	 */
	private void changeState(MediaPlayerState newState) {
		// Setting the current state again does nothing: no layout change and no callback.
		if (state != newState) {
			state = newState;
			LOG.debug("MPE state = " + state.toString());
			if ( state == MediaPlayerState.MEDIA_PLAYER_BUFFERING) {
				playBtn.setSelected(false);
			} else if ( state == MediaPlayerState.MEDIA_PLAYER_PLAYING) {
				loading.setVisibility(View.INVISIBLE);
				antenna.start();
				playBtn.setSelected(true);
				showNotification();
			} else if ( state == MediaPlayerState.MEDIA_PLAYER_PAUSED ) {
				playBtn.setSelected(false);
				antenna.stop();
				antenna.selectDrawable(0);
				clearNotification();
			}
			if (callbacks != null)
				callbacks.onPlayerStateChange(state);
		}
	}
	
	private void showNotification() {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				getActivity()).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(podcast ? title.getText() : getString(R.string.streaming));
			mBuilder.setAutoCancel(false);
			// The notification is ongoing, so the user cannot swipe it away; it is cleared on
			// pause and in onDestroy.
			mBuilder.setOngoing(true);
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(0, mBuilder.build());
	}

	private void clearNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only the one with id 0
		// from showNotification.
		mNotificationManager.cancelAll();
	}

	private void playMediaPlayer(MediaPlayer mp) {
		if (mp != null) {
			if (state == MediaPlayerState.MEDIA_PLAYER_PLAYING) {
				if (!mWifiLock.isHeld())
					mWifiLock.acquire();
			} else {
				if (mWifiLock.isHeld())
					mWifiLock.release();
			}
			mp.start();
			if ( podcast ) {
				// Seek bar units are milliseconds, matching getCurrentPosition in seekBarRefresh.
				// A 30-minute podcast gives a max of 1800000.
				seekbar.setMax(mp.getDuration());
				handler.post(seekBarRefresh);
			} else
				handler.removeCallbacks(seekBarRefresh);
		}
	}

	private void pauseMediaPlayer(MediaPlayer mp) {
		if (mp != null) {
			mp.pause();
			if (mWifiLock.isHeld())
				mWifiLock.release();
		}
	}

	private void stopMediaPlayer(MediaPlayer mp) {
		if (mp != null) {
			mp.stop();
			try {
				mp.reset();
			} catch (Exception e ) {
				LOG.error(e.getMessage(), e);
			}
			if (mWifiLock.isHeld())
				mWifiLock.release();
		}
	}

	private void preparePlayerLayout() {
		if (podcast) {
			loading.setText(R.string.loading_label);
			seekbar.setVisibility(View.VISIBLE);
			liveBtn.setVisibility(View.VISIBLE);
			nextup.setVisibility(View.GONE);
		} else {
			loading.setText(R.string.connecting_label);
			seekbar.setVisibility(View.GONE);
			liveBtn.setVisibility(View.GONE);
			nextup.setVisibility(View.VISIBLE);
		}
		loading.setVisibility(View.VISIBLE);
		antenna.stop();
		antenna.selectDrawable(0);
	}

	public Boolean getPodcast() {
		return podcast;
	}

	public void setPodcast(Boolean podcast) {
		setPodcast(podcast, null, null);
	}

	/**
	 * Plays the given source, or the live stream when it is null.
	 * @param podcast
	 * @param source
	 * @param sTitle
	 */
	public void setPodcast(Boolean podcast, String source, String sTitle) {
		// The flag must be set before playAudio, because playAudio calls preparePlayerLayout,
		// which reads it to choose the podcast or live layout.
		this.podcast = podcast;
		// A null source falls back to the fixed live stream address.
		playAudio( (source == null) ? "http://shoutcast.barcelonatv.stream.flumotion.com/barcelonatv/live.mp3.m3u" : source );
		if ( sTitle != null )
			title.setText(sTitle);
		else
			title.setText(R.string.streaming);
	}

	public void setLabelText(String title) {
		loading.setText(title);
	}

	private void seekBarRefresh() {
		seekbar.setProgress(mediaPlayer.getCurrentPosition());
	}

	/**
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags seek. The once-a-second setProgress from seekBarRefresh also lands here
		// with fromUser false and must not seek the player.
		if (fromUser) {
			mediaPlayer.seekTo(progress);
		}
	}

	/**
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	public void setTitle(String now) {
		// This is ignored in podcast mode, so the podcast title from setPodcast stays. For
		// example, "Song" becomes the streaming label followed by ": Song".
		if (!podcast)
			title.setText(getString(R.string.streaming) + ((now != null) ? ": " + now : ""));
	}
	
	public void setNextup(String next) {
		nextup.setText(getString(R.string.nextup) + ((next != null) ? " " + next : ""));
	}

}
