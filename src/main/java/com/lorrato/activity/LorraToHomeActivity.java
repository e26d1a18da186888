package com.lorrato.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.lorrato.R;
import com.lorrato.fragment.LorraToAppsFragment;
import com.lorrato.fragment.LorraToHomeFragment;
import com.lorrato.fragment.LorraToPlayerFragment;
import com.lorrato.fragment.LorraToPrefsFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: the player above the home screen, playing the live stream. The apps screen and the
 * alarm settings open from the action bar's menu, and Back returns home.
 */
public class LorraToHomeActivity extends ActionBarActivity implements LorraToPlayerFragment.MediaPlayerCallbacks {

	private static final Logger LOG = LoggerFactory.getLogger(LorraToHomeActivity.class);

	private LorraToPlayerFragment player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		// Started by LorraToAlarmService: wake the screen, even over the lock screen
		if (getIntent().getBooleanExtra("alarm", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		if (savedInstanceState == null) {
			player = new LorraToPlayerFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.player_container, player)
					.add(R.id.content_container, new LorraToHomeFragment())
					.commit();
		} else {
			player = (LorraToPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_container);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The player's media player exists once the activity has started
		player.setPodcast(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment content;
		if (item.getItemId() == R.id.action_apps) {
			content = new LorraToAppsFragment();
		} else if (item.getItemId() == R.id.action_alarms) {
			content = new LorraToPrefsFragment();
		} else {
			return super.onOptionsItemSelected(item);
		}

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_container, content)
				.addToBackStack(null)
				.commit();
		return true;
	}

	/**
	 * The program now on and the next one, from LorraToHomeFragment.
	 */
	public void updatePlayerInfo(String now, String next) {
		player.setTitle(now);
		player.setNextup(next);
	}

	/**
	 * Plays a recent broadcast as a podcast.
	 */
	public void playRecentAudio(String url, String title) {
		player.setPodcast(true, url, title);
	}

	@Override
	public void onPlayerPlay(MediaPlayer mp) {
		LOG.debug("onPlayerPlay");
	}

	@Override
	public void onPlayerPause(MediaPlayer mp) {
		LOG.debug("onPlayerPause");
	}

	@Override
	public void onPlayerStateChange(LorraToPlayerFragment.MediaPlayerState newState) {
		LOG.debug("onPlayerStateChange " + newState);
	}

	@Override
	public void onPlayerNext(MediaPlayer mp) {
		LOG.debug("onPlayerNext");
	}

	@Override
	public void onPlayerPrevious(MediaPlayer mp) {
		LOG.debug("onPlayerPrevious");
	}

	@Override
	public void onPlayerBufferingUpdate(MediaPlayer mp, int percent) {
		LOG.debug("onPlayerBufferingUpdate " + percent);
	}

}
