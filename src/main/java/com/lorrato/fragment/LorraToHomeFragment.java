/*
 * Loads the home data over HTTP through a support loader and fills three areas: a row of featured
 * images, a list of recent broadcasts, and the player's current and next program titles.
 * onActivityCreated starts the loader, and onLoadFinished handles only the first result after each
 * start or restart, using the isOnLoadFinished flag. A null result opens a retry dialog that
 * restarts the loader. A successful result posts a task that pushes the player titles to the host
 * activity and repeats every two minutes until onDestroy removes it. Featured images share one
 * lazily created ImageFetcher, which is paused and flushed in onPause and closed in onDestroy.
 */
package com.lorrato.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorrato.R;
import com.lorrato.activity.LorraToHomeActivity;
import com.lorrato.adapter.LorraToRecentsAdapter;
import com.lorrato.loader.BTVHomeLoaderParser;
import com.lorrato.model.BTVFeatured;
import com.lorrato.model.BTVHomeElements;
import com.lorrato.model.BTVProgram;
import com.lorrato.model.BTVRecent;
import com.lorrato.view.LorraToImageView;
import com.quavilio.commons.cache.ImageCache;
import com.quavilio.commons.image.ImageFetcher;
import com.quavilio.commons.loader.HttpDataLoader;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Home screen showing featured images, a list of recent broadcasts and the now and next program in
 * the player. The host activity must be a LorraToHomeActivity, since it is cast to that type.
 */
public class LorraToHomeFragment extends Fragment 
	implements LoaderManager.LoaderCallbacks<BTVHomeElements>, ListView.OnItemClickListener {
	
	private static final Logger LOG = LoggerFactory.getLogger(LorraToHomeFragment.class);

	/**
	 * Fragment's attributes
	 */
	protected boolean isOnLoadFinished;
	/**
	 * Last loaded result, read by every player update, so the update task is only posted once this
	 * is non-null.
	 */
	private BTVHomeElements elements;
	private Handler handler = new Handler();
	/**
	 * Null until the first featured image is loaded, and set back to null in onDestroy.
	 */
	private ImageFetcher imageFetcher;
	
	/**
	 * UI Elements
	 */
	private ProgressBar progress;
	private LinearLayout imgContainer;
	private ListView programsList;
	private LorraToRecentsAdapter programsAdapter;
	
	/**
	 * Task that periodically updates the current information on the player
	 */
	private Runnable updatePlayer = new Runnable() {
    	@Override
		public void run() {
    		loadProgram();
    		// Reposting itself keeps the cycle going until onDestroy removes the pending callback.
    		handler.postDelayed(updatePlayer, 120000L); // 2 minutes
    	}
    };
    
	/**
	 * Fragment constructor
	 */
	public LorraToHomeFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_view, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Get the containers
		imgContainer = (LinearLayout)view.findViewById(R.id.featured_items_container);
		programsList = (ListView)view.findViewById(R.id.programs_list);
		programsAdapter = new LorraToRecentsAdapter(getActivity());
		programsList.setAdapter(programsAdapter);
		// Row clicks go to onItemClick, which hands the item to the host activity.
		programsList.setOnItemClickListener(this);
		
		// Get the progress bar
		progress = (ProgressBar)view.findViewById(R.id.home_progress);
		
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Load the content
		isOnLoadFinished = false;
		// The flag is reset first so that a result delivered again by an existing loader is
		// processed for this new view.
		progress.setVisibility(View.VISIBLE);
		onLoadFragmentContent();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The fetcher can still be null here if no featured image has been loaded yet.
		if (imageFetcher != null) {
			imageFetcher.setExitTasksEarly(false);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (imageFetcher != null) {
			// Work is unpaused and the exit-early flag is set so pending image tasks can finish
			// quickly; onResume clears the flag again.
			imageFetcher.setPauseWork(false);
			imageFetcher.setExitTasksEarly(true);
			imageFetcher.flushCache();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this, the repeating player task would keep running against a destroyed fragment.
		handler.removeCallbacks(updatePlayer);
		if (imageFetcher != null) {
			imageFetcher.closeCache();
			imageFetcher = null;
        }
	}
	
	/**
	 * Start the content loader that provides the home information
	 */
	public void onLoadFragmentContent() {
		// The loader id is the fragment's id, and initLoader reuses an existing loader with that
		// id and its data instead of fetching again.
		getLoaderManager().initLoader(getId(), null, this);
	}
	
	/**
	 * Forces the initialization of the content loader
	 */
	public void onRefreshFragmentContent() {
		isOnLoadFinished = false;
		// restartLoader drops the current loader and fetches anew; the flag is cleared so that the
		// new result passes the guard in onLoadFinished.
		getLoaderManager().restartLoader(getId(), null, this);
	}
	
	@Override
	public Loader<BTVHomeElements> onCreateLoader(int id, Bundle bundle) {
		final HttpDataLoader<BTVHomeElements> loader = new HttpDataLoader<BTVHomeElements>(getActivity());
		// With caching off, every start or restart requests the network, and the parser turns the
		// response into home elements.
		loader.setCacheEnabled(false);
		loader.setSource("http://radio.example/barcelonafm/?api=test", new BTVHomeLoaderParser());
        return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<BTVHomeElements> loader, BTVHomeElements elements) {
		
		// Only the first delivery after a start or restart is handled; later ones are ignored
		// until onRefreshFragmentContent clears the flag.
		if (!isOnLoadFinished) {
		
			// With no activity the UI is skipped, but the flag is still set below, so the result
			// is not handled again.
			if (getActivity() != null) {
			
				// Remove the progress
				progress.setVisibility(View.GONE);
				
				// Update the UI
				this.elements = elements;
				// A null result counts as a failed load.
				if (elements != null) {
				
					// Load the features
					loadFeatured();
				
					// Load the recents
					loadRecents();
				
					// Load the player info
					handler.post(updatePlayer);
				
				}
				else {
				
					// Show a dialog and allow retry
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.error_title);
					builder.setMessage(R.string.error_msg);
					builder.setPositiveButton(R.string.retry_label, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retry shows the progress bar again and restarts the loader; Cancel
							// only closes the dialog and leaves the screen empty.
							progress.setVisibility(View.VISIBLE);
							onRefreshFragmentContent();
						}
					});
					builder.setNegativeButton(R.string.cancel_label, null);
					builder.create().show();
					
				}
			}
			
			isOnLoadFinished = true;
		
		}
		
	}

	@Override
	public void onLoaderReset(Loader<BTVHomeElements> loader) {
		
	}

	/**
	 * Method that loads the program content
	 */
	private void loadProgram() {
		
		// This runs from the handler task, so the fragment may already be detached when it fires.
		if (getActivity() != null) {
			
			String currentProgram = null;
			String nextProgram = null;
			
			// Get the current program
			int pos = elements.getCurrentProgram(new Date());
			// A position of -1 means no current program, and both titles are passed to the player
			// as null.
			if (pos > -1) {
				currentProgram = elements.getPrograms().get(pos).getTitle();
				// The next title is set only when a later entry exists; for example, with five
				// programs and position 4 it stays null.
				if (pos + 1 < elements.getPrograms().size()) {
					nextProgram = elements.getPrograms().get(pos+1).getTitle();
				}
			}
			
			// Update the player
			((LorraToHomeActivity)getActivity()).updatePlayerInfo(currentProgram, nextProgram);
			
		}
		
	}
	
	/**
	 * Loads the recently broadcasted programs
	 */
	private void loadRecents() {
		// Recents are appended in the order they are given, after any items already in the
		// adapter.
		for (BTVRecent recent : elements.getRecents()) {
			programsAdapter.add(recent);
		}
		programsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Loads the featured information
	 */
	private void loadFeatured() {
		// The first image gets no margin and every later image gets one, which spaces out the row.
		Boolean addMargin = false;
		for (BTVFeatured featured : elements.getFeatureds()) {
			LorraToImageView featuredImage = new LorraToImageView(getActivity(), addMargin);
			featuredImage.setOnClickListener(featuredClickListener());
			// One fetcher is created from the first image's thumbnail size and shared by all
			// featured images.
			if (imageFetcher == null) {
				// A loading image of 0 means no placeholder is set.
				imageFetcher = onCreateImageFetcher(featuredImage.getThumbWidth(), featuredImage.getThumbHeight(), 0);
			}
			featuredImage.setImageFetcher(imageFetcher);
			featuredImage.loadImage(featured);
			imgContainer.addView(featuredImage);
			if (!addMargin) {
				addMargin = true;
			}
		}
	}
	
	/**
	 * Creates the featured click listener
	 */
	public View.OnClickListener featuredClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Images without a link ignore clicks; otherwise the link is opened with a view
				// intent in whatever app handles it.
				if (((LorraToImageView)v).getLink() != null) {
					Intent viewIntent = 
					new Intent(Intent.ACTION_VIEW, Uri.parse(((LorraToImageView)v).getLink()));
					getActivity().startActivity(viewIntent);
				}
			}
			
		};
	}

	/**
	 * The clicked recent's URL and title go to the host activity, which plays the audio.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		((LorraToHomeActivity)getActivity()).playRecentAudio(
				programsAdapter.getItem(position).getUrl(), programsAdapter.getItem(position).getTitle());
	}
	
	/**
	 * The fetcher is sized to the given thumbnail and cached through the activity's support
	 * fragment manager; it is also stored in the field, so any caller sets the shared fetcher.
	 */
	protected ImageFetcher onCreateImageFetcher(int width, int height, int loadingImage) {
        ImageFetcher imageFetcher = new ImageFetcher(getActivity(), width, height);
        if (loadingImage != 0) {
        	imageFetcher.setLoadingImage(loadingImage);
        }
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), onCreateImageCacheParams());
        // Assigning the field here also makes onPause and onDestroy manage a fetcher that a
        // subclass creates.
        this.imageFetcher = imageFetcher;
        return imageFetcher;
    }
	
	private ImageCache.ImageCacheParams onCreateImageCacheParams() {
        ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(getActivity(), "lorratoImages");
        // The cache is memory only, with no disk cache, and its size is given as a 0.1 share.
        imageCacheParams.memoryCacheEnabled = true;
        imageCacheParams.diskCacheEnabled = false;
        imageCacheParams.setMemCacheSizePercent(0.1f);
        return imageCacheParams;
    }
	
}
