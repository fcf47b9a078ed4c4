/*
 * Tests the playlist manager under Robolectric by starting its action intents and checking what it
 * broadcasts, the playlist it holds, the playlist AudioService holds and the status it stores.
 * Each test first sets up a playlist or a file, then asks Host to record the broadcast actions it
 * expects, starts an intent and reads the recorded intents in order. The loaded playlist is
 * static, so tearDown resets Host and clears it, keeping one test's state out of the next.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import static com.RaldaRa.RaedAndMithaqAlsamrayy.Audioplayer_1602214937_8f84f2118c_PlaylistManager.*;
import static com.RaldaRa.RaedAndMithaqAlsamrayy.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.RaldaRa.RaedAndMithaqAlsamrayy.Playlist.PlaylistExpander;
import com.RaldaRa.RaedAndMithaqAlsamrayy.Playlist.PlaylistFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P is the manager's action prefix and B its broadcast prefix. K is the extra-key prefix,
	 * written as a literal rather than built from P.
	 */
	private static final String P = getActionPrefix(), B = P + "broadcast.",
		K = "com.RaldaRa.RaedAndMithaqAlsamrayy.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Host.reset();
		setLoadedPlaylist(null);
	}

	private Intent act(String action) {
		// Builds an explicit intent for the manager class, so act("SAVE") carries the action P +
		// "action.SAVE".
		return new Intent(P + "action." + action, null, app,
			Audioplayer_1602214937_8f84f2118c_PlaylistManager.class);
	}

	/**
	 * Builds a playlist with id "pl", one track and every key set, so a save and load round trip
	 * can compare every field.
	 */
	private static Playlist stub() {
		PlaylistExpander e = new PlaylistExpander("pl", "Title");
		e.filesKey = "playlist_files";
		e.titlesKey = "playlist_titles";
		e.descriptionsKey = "playlist_descriptions";
		e.trackTypesKey = "playlist_track_types";
		return e.addTracks(new String[] {"a.mp3"}, new String[] {null}, new String[] {"d"},
			new String[] {"t"}).build();
	}

	/**
	 * Flattens the playlist, its first track and its track count into one array, so a single
	 * assertArrayEquals compares them all.
	 */
	private static String[] fields(Playlist p) {
		Playlist.Track t = p.tracks.get(0);
		return new String[] {p.id, p.title, p.filesKey, p.titlesKey, p.descriptionsKey,
			p.trackTypesKey, t.file, t.title, t.description, t.trackType, "" + p.tracks.size()};
	}

	private void write(String name, String text) throws Exception {
		// Mode 0 is private and replaces any old content, in the same directory that
		// getFileStreamPath points to.
		try (FileOutputStream out = app.openFileOutput(name, 0)) {
			out.write(text.getBytes());
		}
	}

	@Test
	public void loadGivesTheSavedPlaylistWithEveryField() throws Exception {
		Playlist saved = stub();
		new PlaylistFile(saved).save(app, "pl");
		List<Intent> got = Host.record(B + "PLAYLIST_LOADED");
		Host.start(createLoadIntent(app, "pl"));
		assertEquals("pl", got.get(0).getStringExtra(K + "PLAYLIST_ID"));
		assertArrayEquals(fields(saved), fields(getLoadedPlaylist()));
		// The manager and AudioService must share the same instance, not just equal copies.
		assertSame(getLoadedPlaylist(), AudioService.playlist);
		assertEquals(FRESH, readStatus(app));
	}

	@Test
	public void expandTakesTracksFromResourcesAndSaves() {
		Playlist old = stub();
		setLoadedPlaylist(old);
		List<Intent> got = Host.record(B + "PLAYLIST_EXPANDED", B + "PLAYLIST_SAVED");
		// Tracks come from the resource arrays, and because SAVE_AFTER_EXPANDING is set,
		// PLAYLIST_EXPANDED is recorded first and PLAYLIST_SAVED second.
		Host.start(act("EXPAND").putExtra(K + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(K + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(K + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(K + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
			.putExtra(K + "SAVE_AFTER_EXPANDING", true).putExtra(K + "FILENAME", "x"));
		assertEquals("pl", got.get(0).getStringExtra(K + "PLAYLIST_ID"));
		assertEquals("x", got.get(1).getStringExtra(K + "FILENAME"));
		Playlist p = getLoadedPlaylist();
		assertEquals(2, p.tracks.size());
		assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1],
			p.tracks.get(1).title);
		// Keys the EXPAND intent does not give are kept from the playlist that was loaded before.
		assertEquals(old.trackTypesKey, p.trackTypesKey);
		assertSame(p, AudioService.playlist);
		assertEquals(SAVED, readStatus(app));
	}

	@Test
	public void saveWritesTheLoadedPlaylist() {
		setLoadedPlaylist(stub());
		List<Intent> got = Host.record(B + "PLAYLIST_SAVED");
		Host.start(act("SAVE").putExtra(K + "FILENAME", "s"));
		assertEquals("s", got.get(0).getStringExtra(K + "FILENAME"));
		assertEquals(SAVED, readStatus(app));
		assertTrue(app.getFileStreamPath("s").length() > 0);
	}

	@Test
	public void cancelEndsALoadUnderWay() throws Exception {
		// The playlist file is a pipe, so the load is still reading it when CANCEL comes.
		File pipe = app.getFileStreamPath("pipe");
		pipe.getParentFile().mkdirs();
		// Needs mkfifo on the machine running the test; exit code 0 means the pipe was made.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		List<Intent> errors = Host.record(B + "ERROR", B + "PLAYLIST_LOADED");
		Host.send(createLoadIntent(app, "pipe"));
		// Opening a FIFO for writing blocks until the load opens it for reading, so the header is
		// only written once the load is reading.
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			out.write("{\"timestamp\":1,\"id\":\"pl\"}\n".getBytes());
			Host.send(act("CANCEL"));
			out.write("[\"a.mp3\"]\nEND\n".getBytes());
		} catch (IOException e) {
			// the cancelled load may have stopped reading already
		}
		Host.await(() -> !errors.isEmpty());
		// The first recorded broadcast must be the cancel error, not PLAYLIST_LOADED.
		assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(K + "STATUS"));
	}

	@Test
	public void statusChecksFollowTheStoredStatus() {
		// With nothing stored yet, the status reads as UNKNOWN.
		assertEquals(UNKNOWN, readStatus(app));
		for (PlaylistStatus s : PlaylistStatus.values()) {
			// The status lives in the preferences named by P without its trailing dot, under key
			// "STATUS". Because commit writes synchronously, readStatus sees each value at once.
			app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit()
				.putString("STATUS", s.name()).commit();
			assertEquals(s, readStatus(app));
			assertEquals(s == EXPANDING, isExpanding(app));
			assertEquals(s == LOADING || s == EXPANDING, isLoadingOrExpanding(app));
			assertEquals(s == SAVING || s == EXPANDING, isSavingOrExpanding(app));
		}
	}

	@Test
	public void staleByAgeUnlessMaxAgeIsZero() throws Exception {
		// A timestamp of 1000 is far in the past, so a plain LOAD with only FILENAME reports
		// STALE, while createLoadIntent for the same file loads it.
		write("old", "{\"timestamp\":1000,\"id\":\"old\"}\nEND\n");
		List<Intent> got = Host.record(B + "PLAYLIST_NOT_LOADED", B + "PLAYLIST_LOADED");
		Host.start(act("LOAD").putExtra(K + "FILENAME", "old"));
		assertEquals("STALE", got.get(0).getStringExtra(K + "STATUS"));
		Host.start(createLoadIntent(app, "old"));
		assertEquals("old", got.get(1).getStringExtra(K + "PLAYLIST_ID"));
	}

	@Test
	public void failuresReportTheirStatus() throws Exception {
		write("broken", "{\"timestamp\":\n");
		write("empty", "END\n");
		List<Intent> got = Host.record(B + "PLAYLIST_NOT_LOADED", B + "ERROR");
		Host.start(createLoadIntent(app, "missing"));
		Host.start(createLoadIntent(app, "broken"));
		Host.start(createLoadIntent(app, "empty"));
		Host.start(act("EXPAND"));
		setLoadedPlaylist(stub());
		Host.start(act("SAVE"));
		// The order follows the starts: a missing file, a cut-off header, a file with only END
		// (which reports LOADING), EXPAND with no extras, and SAVE with no FILENAME.
		String[] want = {"NOT_FOUND", "ERROR_LOADING", "LOADING", "ERROR_EXPANDING", "ERROR_SAVING"};
		for (int i = 0; i < want.length; i++) {
			assertEquals(want[i], got.get(i).getStringExtra(K + "STATUS"));
		}
	}
}
