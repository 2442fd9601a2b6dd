/*
 * Robolectric tests that drive MusicLibrary, PlaylistStore and FileOperations directly, without
 * the UI. Library rules are set up by putting lists and values into the Analytics singleton under
 * numeric keys, then reading back what MusicLibrary returns. File rules run against the music
 * folder and the MediaStore rows that Host.start prepares before each test. The helpers build Song
 * objects, point them at files under that folder, and read one MediaStore column at a time, so a
 * test can check both the disk and the library after a rename or delete.
 */
package com.bralerex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.FileOperations;
import com.bralerex.musicplayer.store.MusicLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules under the song menu and the Albums and Artists tabs: MusicLibrary's filters,
 * isCurrentSong and removeMatchingSong, the playlist updates that follow a rename or delete, and
 * FileOperations' rename and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Root folder returned by Host.start; hostSong paths and the expected file locations are built
     * under it.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        music = Host.start(null);
    }

    private static Song song(String title, String artist, String album, String path) {
        return new Song(0, title, artist, album, "3000", path);
    }

    /**
     * Lays the path out as artist/album/title.wav under the music folder, so a title Host.start
     * wrote points at a real file and any other title points at a missing one.
     */
    private Song hostSong(String artist, String album, String title) {
        return song(title, artist, album, new File(music, artist + "/" + album + "/" + title + ".wav").getAbsolutePath());
    }

    /**
     * Reads one column from every audio row, ordered by _ID so a row keeps its position from call
     * to call; the rename test relies on that order to find the renamed row at the end. The cursor
     * is closed by try-with-resources.
     */
    private List<String> mediaStore(String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, null, null, MediaStore.Audio.Media._ID)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void filtersAndLoadSongsByTab() {
        Song a = song("A", "Anna", "Blue", "/a");
        Song b = song("B", "anna", "Blue", "/b");
        Song c = song("C", "Ben", "blue", "/c");
        // b and c differ from a only by the case of the artist or album, so the next assertions
        // show the filters compare case-sensitively against the list under key 0.
        Analytics.getInstance().put(0, new ArrayList<>(Arrays.asList(a, b, c)));
        assertEquals(Arrays.asList(a), MusicLibrary.songsByArtist("Anna"));
        assertEquals(Arrays.asList(a, b), MusicLibrary.songsByAlbum("Blue"));
        assertTrue(MusicLibrary.songsByAlbum("Roads").isEmpty());

        List<Song> queue = Arrays.asList(c);
        Analytics.getInstance().put(3, queue);
        PlaylistStore.getInstance(context).insertPlaylist("Mix");
        PlaylistStore.getInstance(context).insertTracks(Arrays.asList(b), "Mix");
        // Each row is {value put under key 1, name passed to loadSongs, expected titles}: with 0
        // the name is ignored and the list under key 3 comes back, 1 filters by album, 2 by
        // artist, 3 and 4 read the PlaylistStore playlist of that name, and -1 or null give an
        // empty list.
        Object[][] cases = {{0, "x", Arrays.asList("C")}, {1, "Blue", Arrays.asList("A", "B")},
                {2, "Ben", Arrays.asList("C")}, {3, "Mix", Arrays.asList("B")}, {4, "Mix", Arrays.asList("B")},
                {-1, "Blue", Arrays.asList()}, {null, "Blue", Arrays.asList()}};
        for (Object[] k : cases) {
            Analytics.getInstance().put(1, k[0]);
            assertEquals("tab " + k[0], k[2], SongMenuTest.titles(MusicLibrary.loadSongs(context, (String) k[1])));
        }
    }

    @Test
    public void isCurrentSongOnPlaylistTabAgainstOtherTabs() {
        // The selection holds title T, artist A, path /m/T.wav and playlist Mix, and key 1 holds
        // 4, the same value the first checks pass as their tab.
        Analytics.getInstance().put(2, PlaybackSelection.obtain("T", "A", "/m/T.wav", "Mix", true));
        Analytics.getInstance().put(1, 4);
        // With both sides at 4, a match needs the same title, artist, path and playlist name:
        // changing only the playlist or only the path fails.
        assertTrue(MusicLibrary.isCurrentSong("T", "A", "/m/T.wav", "Mix", 4));
        assertFalse(MusicLibrary.isCurrentSong("T", "A", "/m/T.wav", "Other", 4));
        assertFalse(MusicLibrary.isCurrentSong("T", "A", "/n/T.wav", "Mix", 4));
        // At tab 0 the path and playlist are not compared, so /n/T.wav with an empty playlist
        // still matches; the next two checks show title and artist must agree.
        assertTrue(MusicLibrary.isCurrentSong("T", "A", "/n/T.wav", "", 0));
        assertFalse(MusicLibrary.isCurrentSong("T", "B", "/m/T.wav", "Mix", 2));
        assertFalse(MusicLibrary.isCurrentSong("U", "A", "/m/T.wav", "Mix", 1));
        // playing from another tab: only tab 4 refuses the match
        Analytics.getInstance().put(1, 0);
        // Key 1 now holds 0, so a check at tab 4 fails although every field agrees, while tab 2
        // matches on title and artist with an empty path.
        assertFalse(MusicLibrary.isCurrentSong("T", "A", "/m/T.wav", "Mix", 4));
        assertTrue(MusicLibrary.isCurrentSong("T", "A", "", "", 2));
    }

    @Test
    public void removeMatchingSong() {
        Song a = song("A", "Anna", "Blue", "/a");
        Song a2 = song("A", "Anna", "Blue", "/a");
        Song b = song("B", "Anna", "Blue", "/b");
        List<Song> list = new ArrayList<>(Arrays.asList(b, a, a2));
        // The probe differs from a only by album yet removes a: matching uses title, artist and
        // path, and only the first match goes, so the equal a2 stays.
        MusicLibrary.removeMatchingSong(song("A", "Anna", "other album", "/a"), list);
        assertEquals(2, list.size());
        assertTrue(list.get(0) == b && list.get(1) == a2);
        try {
            // No element has path /other; the test expects an IndexOutOfBoundsException and the
            // list left with its two songs.
            MusicLibrary.removeMatchingSong(song("B", "Anna", "Blue", "/other"), list);
            fail("a song with another path is not in the list");
        } catch (IndexOutOfBoundsException expected) {
            assertEquals(2, list.size());
        }
    }

    @Test
    public void playlistsFollowRenameAndDelete() {
        PlaylistStore store = PlaylistStore.getInstance(context);
        store.insertPlaylist("Mix");
        store.insertPlaylist("Favorites");
        store.insertTracks(Arrays.asList(song("Hit", "Anna", "x", "/a/Hit.wav"), song("Other", "Ben", "y", "/b/Other.wav")), "Mix");
        store.insertTracks(Arrays.asList(song("Hit", "Anna", "x", "/a/Hit.wav")), "Favorites");
        // Every entry titled Hit by Anna, in both playlists, takes the new song's title and path.
        MusicLibrary.updateTrackInPlaylists(context, "Hit", "Anna", song("Hit 2", "Anna", "x", "/a/Hit 2.wav"));
        // Other belongs to Ben, so an update keyed on Anna leaves it unchanged.
        MusicLibrary.updateTrackInPlaylists(context, "Other", "Anna", song("Other 2", "Anna", "y", "/b/Other 2.wav"));
        assertEquals(Arrays.asList("Hit 2", "Other"), SongMenuTest.titles(store.getTracks("Mix")));
        assertEquals("/a/Hit 2.wav", store.getTracks("Favorites").get(0).getPath());

        // Removal matches on title and path across every playlist, emptying Favorites and leaving
        // Mix with only Other.
        MusicLibrary.removeFromPlaylists(context, "Hit 2", "/a/Hit 2.wav");
        assertEquals(Arrays.asList("Other"), SongMenuTest.titles(store.getTracks("Mix")));
        assertTrue(store.getTracks("Favorites").isEmpty());
    }

    @Test
    public void renameSong() {
        Song s = hostSong("Anna Lee", "Blue Hours", "Morning Light");
        s.setAlbumId(1);
        String oldPath = s.getPath();
        // The file moves within its folder to the new title, and the Song is updated in place with
        // the new title and path.
        assertTrue(FileOperations.renameSong(context, s, "Dawn"));
        File moved = new File(music, "Anna Lee/Blue Hours/Dawn.wav");
        assertTrue(moved.exists());
        assertFalse(new File(oldPath).exists());
        assertEquals("Dawn", s.getTitle());
        assertEquals(moved.getAbsolutePath(), s.getPath());
        List<String> paths = mediaStore(MediaStore.Audio.Media.DATA);
        // Host.start lists three songs and the count stays three, so the old row does not remain
        // beside the new one.
        assertEquals(3, paths.size());
        assertFalse(paths.contains(oldPath));
        // By _ID the renamed row now comes last, after Evening Rain and Highway Song, so it is
        // expected as a fresh row carrying the new title and path with the old artist, album and
        // duration.
        assertEquals(moved.getAbsolutePath(), paths.get(2));
        assertEquals(Arrays.asList("Evening Rain", "Highway Song", "Dawn"), mediaStore(MediaStore.Audio.Media.TITLE));
        assertEquals("Anna Lee", mediaStore(MediaStore.Audio.Media.ARTIST).get(2));
        assertEquals("Blue Hours", mediaStore(MediaStore.Audio.Media.ALBUM).get(2));
        assertEquals("3000", mediaStore(MediaStore.Audio.Media.DURATION).get(2));

        // a song whose file is gone is left as it was
        Song gone = hostSong("Anna Lee", "Blue Hours", "Morning Light");
        // gone points at the old path, whose file the first rename moved away, so renameSong must
        // return false and change neither the Song nor any MediaStore path.
        assertFalse(FileOperations.renameSong(context, gone, "Dusk"));
        assertEquals("Morning Light", gone.getTitle());
        assertEquals(oldPath, gone.getPath());
        assertEquals(paths, mediaStore(MediaStore.Audio.Media.DATA));
    }

    @Test
    public void deleteSong() throws Exception {
        Song s = hostSong("Ben Carter", "Roads", "Highway Song");
        // Success means both the file and its MediaStore row are removed, leaving two of the three
        // rows.
        assertTrue(FileOperations.deleteSong(context, s));
        assertFalse(new File(s.getPath()).exists());
        assertFalse(mediaStore(MediaStore.Audio.Media.DATA).contains(s.getPath()));
        assertEquals(2, mediaStore(MediaStore.Audio.Media.DATA).size());
        // the file is gone already: nothing else is touched
        assertFalse(FileOperations.deleteSong(context, hostSong("Anna Lee", "Blue Hours", "Gone")));
        assertEquals(2, mediaStore(MediaStore.Audio.Media.DATA).size());
        // a file that the library does not list is deleted, but that is not a success
        Song unlisted = hostSong("Ben Carter", "Roads", "Unlisted");
        Host.writeWav(new File(unlisted.getPath()), 1);
        // With no MediaStore row to remove the call returns false, even though the file itself is
        // deleted.
        assertFalse(FileOperations.deleteSong(context, unlisted));
        assertFalse(new File(unlisted.getPath()).exists());
    }
}
