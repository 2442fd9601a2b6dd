/*
 * Exercises the per-song popup on the Songs tab, plus the Albums and Artists tabs of MainActivity,
 * against a library of three songs. The songs are Evening Rain and Morning Light by Anna Lee on
 * Blue Hours, and Highway Song by Ben Carter on Roads. Rows are found by text gathered from their
 * TextViews, and popups and dialogs are read from Robolectric shadows. After each action the test
 * checks the files on disk, the MediaStore rows, the favorites in the PlaylistStore and what the
 * lists show. An action on the playing song, or on its album or artist, must be refused with a
 * toast and no new dialog.
 */
package com.bralerex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.activities.SongToPlaylistActivity;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The song menu, the Albums tab and the Artists tab, through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SongMenuTest {

    /**
     * Built once per test in setUp and shared by every helper that looks up views.
     */
    private MainActivity main;
    private File music;

    @Before
    public void setUp() throws Exception {
        music = Host.start(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles 2000 ms so the library lists are filled before any row is looked up.
        Host.idle(2000);
    }

    /** The row of the list whose text includes the given text. */
    static View row(RecyclerView rv, String text) {
        // Only laid-out holders are checked, so a row not yet bound is skipped. A row matches when
        // its text contains the given text, so "Highway" would also match Highway Song.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && texts(h.itemView).contains(text)) {
                return h.itemView;
            }
        }
        throw new AssertionError(text + " not in " + texts(rv));
    }

    /**
     * Joins the text of every TextView under v, depth first, each followed by '|'. The bar lets a
     * test match one whole field, such as "Sunrise|", or neighbouring fields, such as "Blue
     * Hours|Anna Lee|".
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Taps a song row's more button and then the given entry of popup_more_song. */
    private void songMenu(String title, int entry) {
        row(Host.list(main, R.id.rv_song), title).findViewById(R.id.ib_item_song_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup must be showing before one of its entries is clicked.
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(entry).performClick();
        Host.idle(500);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the latest dialog's positive button, then idles 1000 ms so the file and database
     * work finishes before any checks.
     */
    static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(1000);
    }

    private void play(String title) {
        row(Host.list(main, R.id.rv_song), title).performClick();
        Host.idle(1000);
    }

    static List<String> titles(List<Song> songs) {
        List<String> t = new ArrayList<>();
        for (Song s : songs) {
            t.add(s.getTitle());
        }
        return t;
    }

    /**
     * Reads the DATA column of every external audio row; try-with-resources closes the cursor even
     * when an assertion throws later.
     */
    private List<String> mediaStorePaths() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    private PlaylistStore store() {
        return PlaylistStore.getInstance(main);
    }

    @Test
    public void addToFavorites() {
        // Favorites start empty, so the list is exactly the one added song.
        songMenu("Highway Song", R.id.pw_song_add_favorite);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Highway Song"), titles(store().getTracks("Favorites")));
    }

    @Test
    public void addToPlaylists() {
        songMenu("Evening Rain", R.id.pw_song_add_playlist);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SongToPlaylistActivity.class.getName(), intent.getComponent().getClassName());
        // The chooser is built from the intent the song menu recorded, so the chosen song reaches
        // it.
        Activity chooser = Robolectric.buildActivity(SongToPlaylistActivity.class, intent).setup().get();
        Host.idle(500);
        assertEquals("Evening Rain", ((TextView) chooser.findViewById(R.id.tv_song_to_pl_selected)).getText().toString());

        // new playlist: its dialog adds it to the list; an empty or taken name is refused
        newPlaylist(chooser, "");
        assertEquals("Playlist name is empty", ShadowToast.getTextOfLatestToast());
        newPlaylist(chooser, "Rainy");
        ListView lv = (ListView) chooser.findViewById(R.id.lv_song_to_pl_data);
        // A created playlist appears in the chooser's list straight away, and a refused duplicate
        // adds no row.
        assertEquals(1, lv.getAdapter().getCount());
        newPlaylist(chooser, "Rainy");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lv.getAdapter().getCount());
        // The save button is visible once a playlist exists.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.ib_song_to_pl_save).getVisibility());

        // nothing chosen is refused
        chooser.findViewById(R.id.ib_song_to_pl_save).performClick();
        assertEquals("Choose at least one playlist", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        assertTrue(store().getTracks("Rainy").isEmpty());

        // Row 0 is Rainy, the only playlist.
        shadowOf(lv).performItemClick(0);
        chooser.findViewById(R.id.ib_song_to_pl_save).performClick();
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());
        List<Song> tracks = store().getTracks("Rainy");
        assertEquals(Arrays.asList("Evening Rain"), titles(tracks));
        // The stored track keeps the song's real file path under music.
        assertEquals(new File(music, "Anna Lee/Blue Hours/Evening Rain.wav").getAbsolutePath(), tracks.get(0).getPath());
    }

    private void rename(String title, String newName) {
        // The rename dialog is prefilled with the current title, which is checked before it is
        // replaced.
        songMenu(title, R.id.pw_song_rename);
        EditText input = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals(title, input.getText().toString());
        input.setText(newName);
        yes();
    }

    @Test
    public void renameSong() {
        // Adding Morning Light to favorites first lets the rename be checked in the store as well.
        songMenu("Morning Light", R.id.pw_song_add_favorite);
        File old = new File(music, "Anna Lee/Blue Hours/Morning Light.wav");
        File renamed = new File(music, "Anna Lee/Blue Hours/Sunrise.wav");
        rename("Morning Light", "Sunrise");
        assertEquals("Song renamed", ShadowToast.getTextOfLatestToast());
        // The file is moved on disk, and the MediaStore row follows it to the new path.
        assertFalse(old.exists());
        assertTrue(renamed.exists());
        assertTrue(mediaStorePaths().contains(renamed.getAbsolutePath()));
        assertFalse(mediaStorePaths().contains(old.getAbsolutePath()));
        List<Song> favorites = store().getTracks("Favorites");
        assertEquals(Arrays.asList("Sunrise"), titles(favorites));
        assertEquals(renamed.getAbsolutePath(), favorites.get(0).getPath());
        // Idles before reading the list so it shows the new title.
        Host.idle(1000);
        String shown = texts(Host.list(main, R.id.rv_song));
        assertTrue(shown, shown.contains("Sunrise|") && !shown.contains("Morning Light"));

        // a title track: its folder, named like it, keeps its name
        songMenu("Highway Song", R.id.pw_song_add_favorite);
        // Highway Song lives in Roads, so the first rename gives a song named like its folder; the
        // second rename must then leave the folder as Roads.
        rename("Highway Song", "Roads");
        rename("Roads", "Road Songs");
        assertEquals("Song renamed", ShadowToast.getTextOfLatestToast());
        File track = new File(music, "Ben Carter/Roads/Road Songs.wav");
        assertTrue(track.exists());
        assertTrue(mediaStorePaths().contains(track.getAbsolutePath()));
        favorites = store().getTracks("Favorites");
        // Favorites keep the order in which songs were added, so Sunrise comes first.
        assertEquals(Arrays.asList("Sunrise", "Road Songs"), titles(favorites));
        assertEquals(track.getAbsolutePath(), favorites.get(1).getPath());
    }

    /** The song-name checks (empty, invalid characters, taken) and the playing song. */
    @Test
    public void renameRefused() {
        // Checks that refused names leave the file and the MediaStore alone, then that the playing
        // song cannot be renamed.
        File file = new File(music, "Anna Lee/Blue Hours/Morning Light.wav");
        rename("Morning Light", "");
        assertEquals("Song name is empty", ShadowToast.getTextOfLatestToast());
        // Each name containing /, :, ? or * is refused; the name goes in the message so a failure
        // shows which one.
        for (String bad : new String[]{"a/b", "a:b", "a?b", "a*b"}) {
            rename("Morning Light", bad);
            assertEquals(bad, "Song name is invalid", ShadowToast.getTextOfLatestToast());
        }
        rename("Morning Light", "Highway Song");
        assertEquals("A song with this name already exists", ShadowToast.getTextOfLatestToast());
        // After every refusal the file is still there and the MediaStore still has three rows.
        assertTrue(file.exists());
        assertEquals(3, mediaStorePaths().size());

        play("Morning Light");
        assertTrue(Host.service.isPlaying());
        // Kept so that comparing references afterwards shows no new dialog was opened by the
        // refused rename.
        AlertDialog before = dialog();
        songMenu("Morning Light", R.id.pw_song_rename);
        assertEquals("Cannot rename the song that is playing", ShadowToast.getTextOfLatestToast());
        assertTrue(before == dialog());
        // another song is still renamed with a name that differs only in case
        rename("Evening Rain", "evening rain");
        assertEquals("Song renamed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Deletes a song that is in favorites and checks the file, the MediaStore, the recorded list
     * and the list shown, then checks that the playing song is refused.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void deleteSong() {
        songMenu("Highway Song", R.id.pw_song_add_favorite);
        File file = new File(music, "Ben Carter/Roads/Highway Song.wav");
        songMenu("Highway Song", R.id.pw_song_delete);
        yes();
        assertEquals("Song deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertFalse(mediaStorePaths().contains(file.getAbsolutePath()));
        // The first entry Analytics holds is read as a song list; after the delete it must hold
        // only the two remaining titles.
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"),
                titles((List<Song>) Analytics.getInstance().get(0)));
        // Deleting a song also takes it out of favorites.
        assertTrue(store().getTracks("Favorites").isEmpty());
        Host.idle(1000);
        String shown = texts(Host.list(main, R.id.rv_song));
        assertFalse(shown, shown.contains("Highway Song"));

        play("Evening Rain");
        songMenu("Evening Rain", R.id.pw_song_delete);
        // The playing song is refused and its file stays on disk.
        assertEquals("Cannot delete the song that is playing", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(music, "Anna Lee/Blue Hours/Evening Rain.wav").exists());
    }

    private void tab(int i) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(i);
        Host.idle(1000);
    }

    /** Opens the album's songs from the grid and returns its song list. */
    private RecyclerView openAlbum(String album) {
        tab(1);
        row(Host.list(main, R.id.rv_album), album).performClick();
        Host.idle(1000);
        // The album's songs open inside MainActivity, with the album name as their title.
        assertEquals(album, ((TextView) main.findViewById(R.id.tv_album_detail_title)).getText().toString());
        return Host.list(main, R.id.rv_album_detail);
    }

    /** Taps the album screen's more button and its only entry, delete (a support PopupMenu). */
    private void deleteAlbum() {
        main.findViewById(R.id.ib_album_detail_more).performClick();
        Host.idle(500);
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), ListView.class);
        // Clicking position 0 with a null view is enough to reach the menu's item listener.
        menu.performItemClick(null, 0, 0);
        Host.idle(500);
    }

    /**
     * Checks the album grid, the album's song list and playback from it, then that the playing
     * album cannot be deleted.
     */
    @Test
    public void albumsTab() {
        tab(1);
        String grid = texts(Host.list(main, R.id.rv_album));
        // Each grid cell shows the album name followed by its artist.
        assertTrue(grid, grid.contains("Blue Hours|Anna Lee|") && grid.contains("Roads|Ben Carter|"));
        RecyclerView songs = openAlbum("Blue Hours");
        String shown = texts(songs);
        assertTrue(shown, shown.contains("Evening Rain") && shown.contains("Morning Light") && !shown.contains("Highway"));
        row(songs, "Morning Light").performClick();
        Host.idle(1000);
        assertTrue(Host.service.isPlaying());
        assertEquals("Morning Light", Host.service.getCurrentSong().getTitle());
        // Playing from an album queues only that album's songs, in title order.
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), titles(Host.service.getPlaylist()));
        // tapping the playing song again opens the player
        row(songs, "Morning Light").performClick();
        // A second tap on the playing row starts PlayerActivity; when no intent was recorded, the
        // null class name fails the assertion instead of throwing.
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(),
                player == null ? null : player.getComponent().getClassName());

        AlertDialog before = dialog();
        deleteAlbum();
        assertEquals("Cannot delete an album while one of its songs is playing", ShadowToast.getTextOfLatestToast());
        // The refusal opens no dialog, and the album's file stays.
        assertTrue(before == dialog());
        assertTrue(new File(music, "Anna Lee/Blue Hours/Evening Rain.wav").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deleteAlbumNotPlaying() {
        // Highway Song is put in favorites, and the song playing comes from another album, so
        // deleting Roads is allowed.
        songMenu("Highway Song", R.id.pw_song_add_favorite);
        play("Morning Light");
        openAlbum("Roads");
        deleteAlbum();
        yes();
        assertEquals("Album deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(music, "Ben Carter/Roads/Highway Song.wav").exists());
        // Two MediaStore rows remain.
        assertEquals(2, mediaStorePaths().size());
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"),
                titles((List<Song>) Analytics.getInstance().get(0)));
        String grid = texts(Host.list(main, R.id.rv_album));
        assertTrue(grid, grid.contains("Blue Hours") && !grid.contains("Roads"));
        // no other tab lists the album's song
        assertTrue(store().getTracks("Favorites").isEmpty());
        // Tab 0 is the songs list and tab 3 is favorites; neither may still show the deleted song.
        tabsLack("Highway Song", 0, R.id.rv_song, 3, R.id.rv_favorite);
    }

    /** Shows each given tab in turn (tab, list id pairs) and reads its list. */
    private void tabsLack(String text, int... tabsAndLists) {
        // Arguments come in pairs, so the array length must be even.
        for (int i = 0; i < tabsAndLists.length; i += 2) {
            tab(tabsAndLists[i]);
            String shown = texts(Host.list(main, tabsAndLists[i + 1]));
            assertFalse(shown, shown.contains(text));
        }
    }

    private void artistMenuDelete(String artist) {
        // Opens the artist row's more popup and clicks its delete entry; the dialog or toast it
        // causes is checked by the caller.
        row(Host.list(main, R.id.rv_artist), artist).findViewById(R.id.ib_item_artist_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pw_artist_delete).performClick();
        Host.idle(500);
    }

    /**
     * Checks the artist list and an artist's songs and playback, then that the playing artist
     * cannot be deleted while another artist can.
     */
    @Test
    public void artistsTab() {
        tab(2);
        String shown = texts(Host.list(main, R.id.rv_artist));
        // Each row shows its counts, singular for one, for example "1 album, 1 song".
        assertTrue(shown, shown.contains("Anna Lee|1 album, 2 songs|") && shown.contains("Ben Carter|1 album, 1 song|"));
        row(Host.list(main, R.id.rv_artist), "Anna Lee").performClick();
        Host.idle(1000);
        RecyclerView songs = Host.list(main, R.id.rv_artist_detail);
        shown = texts(songs);
        assertTrue(shown, shown.contains("Evening Rain") && shown.contains("Morning Light") && !shown.contains("Highway"));
        row(songs, "Evening Rain").performClick();
        Host.idle(1000);
        assertTrue(Host.service.isPlaying());
        assertEquals("Evening Rain", Host.service.getCurrentSong().getTitle());
        // Playing from an artist queues all of that artist's songs, in title order.
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), titles(Host.service.getPlaylist()));

        main.findViewById(R.id.ib_artist_detail_back).performClick();
        Host.idle(1000);
        AlertDialog before = dialog();
        artistMenuDelete("Anna Lee");
        assertEquals("Cannot delete an artist while one of their songs is playing", ShadowToast.getTextOfLatestToast());
        assertTrue(before == dialog());

        // Ben Carter has no song playing, so the delete goes ahead after confirming.
        artistMenuDelete("Ben Carter");
        yes();
        assertEquals("Artist deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(music, "Ben Carter/Roads/Highway Song.wav").exists());
        assertEquals(2, mediaStorePaths().size());
        shown = texts(Host.list(main, R.id.rv_artist));
        assertTrue(shown, shown.contains("Anna Lee") && !shown.contains("Ben Carter"));
        // The deleted artist's album and song are gone from the albums and songs tabs.
        tabsLack("Roads", 1, R.id.rv_album);
        tabsLack("Highway Song", 0, R.id.rv_song);
    }

    /**
     * Opens the chooser's new-playlist dialog, sets its first EditText to name and confirms; an
     * empty name still goes through, to test the refusal.
     */
    private static void newPlaylist(Activity chooser, String name) {
        chooser.findViewById(R.id.btn_song_to_pl_add_playlist).performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
        yes();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
