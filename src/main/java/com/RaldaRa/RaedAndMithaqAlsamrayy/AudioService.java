/*
 * Keeps the latest playlist that was loaded or expanded; volatile makes a playlist set on one
 * thread visible to the others.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

/** The player's side of the playlists: it keeps the playlist that it plays. */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
