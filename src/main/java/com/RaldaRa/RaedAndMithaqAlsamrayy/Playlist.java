/*
 * Models a playlist and the two ways to get one: PlaylistFile reads or writes it as line-based
 * JSON in a private app file, and PlaylistExpander builds it from parallel string arrays. Both
 * carry a volatile state that another thread can set to CANCELLED to stop work under way, and once
 * CANCELLED it is never replaced. Either source ends in an immutable Playlist built from its
 * fields and a copy of its track list.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and title, the names of the string arrays its tracks come from, and its
 * tracks.
 */
public class Playlist {

	final String id, title, filesKey, titlesKey, descriptionsKey, trackTypesKey;
	final List<Track> tracks;

	public Playlist(PlaylistFile file, Context context) {
		this(file.id, file.title, file.filesKey, file.titlesKey, file.descriptionsKey,
			file.trackTypesKey, file.tracks);
	}

	private Playlist(String id, String title, String filesKey, String titlesKey,
			String descriptionsKey, String trackTypesKey, List<Track> tracks) {
		this.id = id;
		this.title = title;
		this.filesKey = filesKey;
		this.titlesKey = titlesKey;
		this.descriptionsKey = descriptionsKey;
		this.trackTypesKey = trackTypesKey;
		// The list is copied and wrapped, so later additions to the source's list never reach this
		// playlist and callers cannot change its tracks.
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	public static class Track {
		final String file, title, description, trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	/**
	 * A playlist saved in a private file of the app: a JSON line with the time and the playlist's
	 * fields, a JSON array line per track, then the close tag line.
	 */
	public static class PlaylistFile {

		/**
		 * NOT_FOUND until a playlist is read; FOUND once one is read whole; FOUND_CLOSE_TAG when
		 * the file holds only the close tag; CANCELLED stops a load under way.
		 */
		public enum FileState { NOT_FOUND, FOUND, FOUND_CLOSE_TAG, CANCELLED }

		private static final String CLOSE_TAG = "END";

		/**
		 * Volatile so that a CANCELLED set from another thread is seen by the loading loop before
		 * it reads the next line.
		 */
		volatile FileState state = FileState.NOT_FOUND;
		/** When the file was saved, in milliseconds. */
		long timestamp;
		private String id, title, filesKey, titlesKey, descriptionsKey, trackTypesKey;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			id = playlist.id;
			title = playlist.title;
			filesKey = playlist.filesKey;
			titlesKey = playlist.titlesKey;
			descriptionsKey = playlist.descriptionsKey;
			trackTypesKey = playlist.trackTypesKey;
			tracks.addAll(playlist.tracks);
		}

		/** True once the load was cancelled. */
		boolean isFinished() {
			return state == FileState.CANCELLED;
		}

		private void advance(FileState next) {
			// Keeps CANCELLED final: a load that ends after a cancel still reports CANCELLED, not
			// FOUND.
			if (state != FileState.CANCELLED) {
				state = next;
			}
		}

		void load(Context context, String filename) throws IOException {
			BufferedReader in = new BufferedReader(
				new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				String line = in.readLine();
				// A file holding only the close tag stops here with no fields or tracks set.
				if (CLOSE_TAG.equals(line)) {
					advance(FileState.FOUND_CLOSE_TAG);
					return;
				} else if (line == null) {
					throw new IOException("Empty playlist file " + filename);
				}
				JSONObject head = new JSONObject(line);
				// A missing or non-numeric timestamp throws JSONException, which is reported as a
				// bad playlist file.
				timestamp = head.getLong("timestamp");
				// Fields saved as null are left out of the JSON by put, so opt gives null back and
				// they load as null.
				id = string(head.opt("id"));
				title = string(head.opt("title"));
				filesKey = string(head.opt("filesKey"));
				titlesKey = string(head.opt("titlesKey"));
				descriptionsKey = string(head.opt("descriptionsKey"));
				trackTypesKey = string(head.opt("trackTypesKey"));
				// Cancelling stops the reading between tracks, leaving the tracks read so far in
				// the list and the state at CANCELLED.
				while (!isFinished() && !CLOSE_TAG.equals(line = in.readLine())) {
					if (line == null) {
						throw new IOException("No close tag in playlist file " + filename);
					}
					// A line like ["a.mp3","A",null,"song"] gives a Track whose description is
					// null; missing positions also give null.
					JSONArray track = new JSONArray(line);
					tracks.add(new Track(string(track.opt(0)), string(track.opt(1)),
						string(track.opt(2)), string(track.opt(3))));
				}
				advance(FileState.FOUND);
			} catch (JSONException e) {
				throw new IOException("Bad playlist file " + filename, e);
			} finally {
				in.close();
			}
		}

		private static String string(Object value) {
			// Both a missing value and JSON null become Java null; any other value is turned into
			// its string form.
			return value == null || value == JSONObject.NULL ? null : value.toString();
		}

		void save(Context context, String filename) throws IOException {
			timestamp = System.currentTimeMillis();
			Writer out = new OutputStreamWriter(
				context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
			try {
				out.write(new JSONObject().put("timestamp", timestamp).put("id", id)
					.put("title", title).put("filesKey", filesKey).put("titlesKey", titlesKey)
					.put("descriptionsKey", descriptionsKey).put("trackTypesKey", trackTypesKey)
					+ "\n");
				for (Track track : tracks) {
					out.write(new JSONArray().put(track.file).put(track.title)
						.put(track.description).put(track.trackType) + "\n");
				}
				// load() needs the close tag to accept the file, so a write cut short before it
				// reads back as an error.
				out.write(CLOSE_TAG + "\n");
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				out.close();
			}
		}
	}

	/** Builds a playlist from parallel arrays of track files, titles, descriptions and types. */
	public static class PlaylistExpander {

		/** NOT_FOUND until tracks are added, FOUND after; CANCELLED stops the adding. */
		public enum ExpanderState { NOT_FOUND, FOUND, CANCELLED }

		volatile ExpanderState state = ExpanderState.NOT_FOUND;
		String filesKey, titlesKey, descriptionsKey, trackTypesKey;
		private final String id, title;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Synchronized with the check in addTracks, so a cancel cannot be overwritten by FOUND.
		 */
		synchronized void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isFinished() {
			return state == ExpanderState.CANCELLED;
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// The other arrays must be at least as long as files; cancelling stops before the next
			// track, and an empty files array leaves the state NOT_FOUND.
			for (int i = 0; i < files.length && !isFinished(); i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
				synchronized (this) {
					if (state == ExpanderState.NOT_FOUND) {
						state = ExpanderState.FOUND;
					}
				}
			}
			return this;
		}

		Playlist build() {
			// The four key fields are read as the caller has set them by now; any left unset stay
			// null in the playlist.
			return new Playlist(id, title, filesKey, titlesKey, descriptionsKey, trackTypesKey,
				tracks);
		}
	}
}
