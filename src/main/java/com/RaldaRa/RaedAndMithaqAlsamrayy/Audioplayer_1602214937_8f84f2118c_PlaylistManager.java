/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and takes cancel requests on the main thread in onStartCommand. Cancel requests
 * set volatile flags and the file and expander states, which the worker checks after each step.
 * Every status change goes both to a field and to shared preferences, so static helpers can query
 * progress without a service instance. Results are reported as local broadcasts, and the most
 * recent loaded or expanded playlist is kept in a static field shared with callers.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.RaldaRa.RaedAndMithaqAlsamrayy.Playlist.PlaylistExpander;
import com.RaldaRa.RaedAndMithaqAlsamrayy.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602214937_8f84f2118c_PlaylistManager extends IntentService {
	// Intent actions.
	private static final String
		ACTION_PREFIX = "com.RaldaRa.RaedAndMithaqAlsamrayy.Audioplayer_1602214937_8f84f2118c.PlaylistManager.",
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras.
	private static final String
		KEY_PREFIX = "com.RaldaRa.RaedAndMithaqAlsamrayy.PlaylistManager.",
		KEY_FILENAME = KEY_PREFIX + "extra.FILENAME",
		KEY_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS",
		KEY_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID",
		KEY_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID",
		KEY_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		KEY_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID",
		KEY_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING",
		KEY_STATUS = KEY_PREFIX + "extra.STATUS",
		KEY_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";

	// Status preferences.
	private static final String
		PREFS_NAME = "com.RaldaRa.RaedAndMithaqAlsamrayy.Audioplayer_1602214937_8f84f2118c.PlaylistManager",
		KEY_STATUS_PREF = "STATUS";

	// Broadcasts.
	private static final String
		BROADCAST_PREFIX = "com.RaldaRa.RaedAndMithaqAlsamrayy.Audioplayer_1602214937_8f84f2118c.PlaylistManager.broadcast.",
		BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/** Maximum age of saved playlist in milliseconds. */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	/** Playlist. */
	private static Playlist loadedPlaylist;

	/** Saved playlist file. */
	private volatile PlaylistFile playlistFile;

	/** Playlist expander. */
	private volatile PlaylistExpander playlistExpander;

	/** Cancelled. */
	private volatile boolean cancelled;

	/** Local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1602214937_8f84f2118c_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audioplayer_1602214937_8f84f2118c_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1602214937_8f84f2118c_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so playlists loaded through this
		// intent are never STALE; the 24-hour default applies only when the extra is absent.
		intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Stores the PlaylistFile in a field so that onStartCommand and onDestroy can mark it
	 * CANCELLED while load runs. Returns null when the file is stale, missing, unreadable or fails
	 * the state check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so time spent reading does not count toward the
				// age.
				long currentTimestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If this check fails, no status is set here and the caller's LOADING remains.
				if (!playlistFile.isFinished()
						&& playlistFile.state != PlaylistFile.FileState.FOUND_CLOSE_TAG) {
					// Example: saved 1,000 ms ago with a max of 86,400,000 gives FRESH. A negative
					// difference, meaning a saved timestamp in the future, counts as STALE unless
					// the age check is off.
					long timeSinceSaved = currentTimestamp - playlistFile.timestamp;
					if (maxAgeMillisecs <= 0L
							|| (timeSinceSaved >= 0L
								&& timeSinceSaved <= maxAgeMillisecs)) {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist before the caller broadcasts or
						// stores it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Returns the status of the playlist service. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS_PREF)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			readValue = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return readValue;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist pl){
		loadedPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// ACTION_SAVE has already set SAVING, but the expand path calls this method directly
			// and needs it set here.
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new PlaylistFile(playlist);
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// The return skips the error path below, which is reached on bad input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the status extra of the broadcasts, and the preference feeds readStatus.
		this.status = status;
		storeStatus(KEY_STATUS_PREF, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so a readStatus call made
				// right after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the caller set just before, such as CANCELLED_LOADING or
		// ERROR_SAVING.
		intent.putExtra(KEY_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(KEY_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(KEY_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** Returns the most recently loaded or expanded Playlist. */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/** Returns true if a Playlist is in the process of being expanded by an existing instance of this class. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if a Playlist is in the process of being loaded or expanded by an existing instance of this class. */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if a Playlist is in the process of being saved or expanded by an existing instance of this class. */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this manager, so they work only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps its file state, and only a file in NOT_FOUND or FOUND is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.state == PlaylistFile.FileState.NOT_FOUND
						|| playlistFile.state == PlaylistFile.FileState.FOUND)) {
				playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.state == PlaylistExpander.ExpanderState.NOT_FOUND
					|| playlistExpander.state == PlaylistExpander.ExpanderState.FOUND)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(KEY_FILENAME);
				// Without the extra, playlists older than 24 hours are STALE.
				final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS,
					MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null
						&& !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that was loaded is
					// still dropped. An expander left by an earlier expand in this service
					// instance that reports isFinished also leads here.
					if (cancelled
							|| (playlistFile != null
								&& playlistFile.isFinished())
							|| (playlistExpander != null
								&& playlistExpander.isFinished())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist changes only when loading succeeds.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(KEY_FILENAME, filename);
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the file failed the state check.
						broadcastIntent.putExtra(KEY_STATUS, status.name());
						broadcastIntent.putExtra(KEY_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// A missing extra gives 0, so the caller must supply all four ids, each naming
					// a string array resource.
					int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(KEY_FILENAME);
					// A null filename is not equal to "", so with the flag set it still leads to
					// savePlaylist, which then fails with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the old id and title, and the four keys
							// are copied from the old playlist before tracks are added.
							playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.filesKey = oldPlaylist.filesKey;
							playlistExpander.descriptionsKey = oldPlaylist.descriptionsKey;
							playlistExpander.titlesKey = oldPlaylist.titlesKey;
							playlistExpander.trackTypesKey = oldPlaylist.trackTypesKey;
							playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel from onStartCommand during addTracks is seen here through the
					// expander.
					if (playlistExpander != null && playlistExpander.isFinished()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, as loadedPlaylist does below.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the EXPANDED broadcast, so receivers may see
						// EXPANDED before SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expanding needs an earlier load or expand that set loadedPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// The status is set before savePlaylist reads loadedPlaylist, so
				// isSavingOrExpanding is already true during the save.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(KEY_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before super queues the intent, so a cancel takes effect
		// while the worker is still busy with an earlier intent.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared, so later load and expand intents handled by this instance
			// are also treated as cancelled.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any file or expander still running.
			stopSelf();
		}
		// Every intent, including a cancel, is passed on to super and queued; a queued cancel does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
