/*
 * Works PlaylistStore directly, with no screens: creating, renaming, copying and deleting
 * playlists, and inserting, counting and deleting their tracks. setUp resets the store through
 * Host and then takes the store from PlaylistsTest. song builds Song objects with a path derived
 * from the title. names and titles reduce query results to string lists, so whole results can be
 * compared with one assertion, order included.
 */
package com.bralerex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.Folder;
import com.bralerex.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist database rules that the Favorites and Playlists tabs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {

    /**
     * Fresh for each test, after the reset in setUp.
     */
    private PlaylistStore store;

    @Before
    public void setUp() throws Exception {
        Host.resetStore();
        store = PlaylistsTest.store();
    }

    private static Song song(String title, String artist, String duration) {
        Song s = new Song();
        s.setTitle(title);
        s.setArtist(artist);
        s.setDuration(duration);
        // The path is made from the title, so the test can check that it is stored and read back
        // unchanged.
        s.setPath("/music/" + title + ".wav");
        return s;
    }

    private static List<String> names(List<Folder> folders) {
        List<String> names = new ArrayList<>();
        for (Folder f : folders) {
            names.add(f.getName());
        }
        return names;
    }

    private List<String> titles(String playlist) {
        List<String> titles = new ArrayList<>();
        for (Song s : store.getTracks(playlist)) {
            titles.add(s.getTitle());
        }
        return titles;
    }

    @Test
    public void insertKeepsFieldsSkipsDuplicateTitleAndCounts() {
        store.insertPlaylist("Mix");
        store.insertTracks(Arrays.asList(song("One", "Ann", "3000"), song("Two", "Ben", "4000"),
                song("One", "Cid", "5000")), "Mix");
        // Other was never created with insertPlaylist, yet its track is stored and counted.
        store.insertTracks(Arrays.asList(song("One", "Ann", "3000")), "Other");

        // Only the first One is kept, and tracks come back in insertion order.
        assertEquals(Arrays.asList("One", "Two"), titles("Mix"));
        Song one = store.getTracks("Mix").get(0);
        assertEquals("Ann", one.getArtist());
        assertEquals("3000", one.getDuration());
        assertEquals("/music/One.wav", one.getPath());
        assertEquals(2, store.countTracks("Mix"));
        assertEquals(1, store.countTracks("Other"));
        assertEquals(0, store.countTracks("None"));
        assertEquals("Mix", store.findPlaylist("Mix").getName());
        assertNull(store.findPlaylist("None"));

        // Deleting by title acts on one playlist only; the One in Other stays.
        store.deleteTrack("One", "Mix");
        assertEquals(Arrays.asList("Two"), titles("Mix"));
        assertEquals(1, store.countTracks("Other"));
    }

    @Test
    public void renameCopyAndDeleteCarryTheTracks() {
        store.insertPlaylist("Mix");
        store.insertTracks(Arrays.asList(song("One", "Ann", "3000"), song("Two", "Ben", "4000")), "Mix");

        store.renamePlaylist("Mix", "Drive");
        assertEquals(Arrays.asList("Drive"), names(store.getAllPlaylists()));
        assertEquals(Arrays.asList("One", "Two"), titles("Drive"));
        // The tracks move with the new name, so nothing is left counted under Mix.
        assertEquals(0, store.countTracks("Mix"));

        store.copyPlaylist("Drive", "Copy of Drive");
        assertEquals(Arrays.asList("One", "Two"), titles("Copy of Drive"));
        // A copy leaves the source's tracks in place.
        assertEquals(Arrays.asList("One", "Two"), titles("Drive"));

        store.deletePlaylist("Drive");
        assertNull(store.findPlaylist("Drive"));
        // Deleting a playlist removes its tracks too, while the copy keeps its own two.
        assertEquals(0, store.countTracks("Drive"));
        assertEquals(Arrays.asList("Copy of Drive"), names(store.getAllPlaylists()));
        assertEquals(2, store.countTracks("Copy of Drive"));
    }

    @Test
    public void favoritesAreLeftOutOfThePlaylists() {
        store.insertPlaylist("Favorites");
        store.insertPlaylist("favorites");
        store.insertPlaylist("Mix");
        // Only the name Favorites in exactly that case is left out; favorites in lower case is
        // still listed, and getAllPlaylists returns all three.
        List<String> listed = names(store.getPlaylistsExceptFavorites());
        assertEquals(2, listed.size());
        assertTrue(listed.containsAll(Arrays.asList("favorites", "Mix")));
        assertEquals(3, store.getAllPlaylists().size());
    }
}
