/*
 * Drives MainActivity's Favorites and Playlists tabs under Robolectric and checks both the screen
 * and the PlaylistStore after each action. Each test seeds the store directly, uses launch to open
 * the activity on a ViewPager page, then clicks rows, popups and dialogs through the helpers
 * below. Results are compared as sorted title or playlist-name lists read back from the store, so
 * row order never decides a test. Adding songs passes through a second activity: the main
 * controller is paused and stopped while PlaylistAddSongActivity runs, then restarted and resumed.
 * Playback is read through Host.service.
 */
package com.bralerex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bralerex.musicplayer.activities.PlaylistAddSongActivity;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.Folder;
import com.bralerex.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Favorites and Playlists tabs, then the name checks and refusals they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Folder returned by Host.start; song builds every path under it, so a path names a file there
     * only when the song's file was put there.
     */
    private File music;
    /**
     * Kept so addSongsThroughPicker can pause, stop, restart and resume the same main activity
     * around the picker.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Host.start runs before every test, so each test begins from the folder and service state it
     * sets up.
     */
    @Before
    public void setUp() throws Exception {
        music = Host.start(null);
    }

    /**
     * Static so the other test classes in the package can seed the same store; both seeding and
     * checks use the store instance for the Robolectric application.
     */
    static PlaylistStore store() {
        return PlaylistStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a Song whose path is music/artist/album/title.wav, for example music/Anna Lee/Blue
     * Hours/Morning Light.wav; the duration is the fixed string "3000" and the album appears only
     * in the path.
     */
    private Song song(String artist, String album, String title) {
        Song s = new Song();
        s.setTitle(title);
        s.setArtist(artist);
        s.setDuration("3000");
        s.setPath(new File(music, artist + "/" + album + "/" + title + ".wav").getAbsolutePath());
        return s;
    }

    private Song morning() {
        return song("Anna Lee", "Blue Hours", "Morning Light");
    }

    private Song highway() {
        return song("Ben Carter", "Roads", "Highway Song");
    }

    /**
     * Builds MainActivity through create, start and resume, then switches the ViewPager to the
     * given page index (3 for favorites and 4 for playlists in these tests). It idles both before
     * and after the switch so the page's list is filled before any row is read.
     */
    private void launch(int tab) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.idle(1000);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(tab);
        Host.idle(1000);
    }

    /**
     * Fails with the position in the message when the RecyclerView has no laid-out holder for that
     * adapter position, instead of a later NullPointerException.
     */
    private View row(int recyclerId, int position) {
        RecyclerView.ViewHolder holder = Host.list(main, recyclerId).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private String rowTitle(int recyclerId, int textId, int position) {
        return ((TextView) row(recyclerId, position).findViewById(textId)).getText().toString();
    }

    /**
     * Reads the adapter's item count, so rows that are not laid out still count; this is how an
     * empty tab is checked.
     */
    private static int count(int recyclerId, MainActivity activity) {
        return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /**
     * Clicks a view inside the most recent PopupWindow the shadow application recorded, so it must
     * directly follow the click that opened that popup.
     */
    private void clickPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        Host.idle(500);
    }

    /**
     * Casts the latest dialog to the support AlertDialog; a ClassCastException here means some
     * other kind of dialog was shown last.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search for the first EditText under view, or null when there is none; dialogs
     * are searched this way so no layout id for their name field is needed.
     */
    private static EditText edit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types name into the latest dialog and presses its positive button. */
    static void answer(String name) {
        AlertDialog d = dialog();
        // A null name leaves the field as it is. That either confirms a dialog without a field,
        // such as delete, or accepts a prefilled name such as "Copy of Mix".
        if (name != null) {
            edit(d.getWindow().getDecorView()).setText(name);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);
    }

    /**
     * Sorted with String order so the comparison does not depend on the order in which the store
     * returns tracks.
     */
    private List<String> titles(String playlist) {
        List<String> result = new ArrayList<>();
        for (Song s : store().getTracks(playlist)) {
            result.add(s.getTitle());
        }
        Collections.sort(result);
        return result;
    }

    /** Adds the library's songs at the given list positions through PlaylistAddSongActivity. */
    private void addSongsThroughPicker(int... positions) {
        // Under Robolectric the add button only records the intent. It must target
        // PlaylistAddSongActivity, and the picker is built from that same intent so its extras
        // reach it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaylistAddSongActivity.class.getName(), intent.getComponent().getClassName());
        // Puts the main activity in the background the way a real launch of the picker would.
        controller.pause().stop();
        PlaylistAddSongActivity picker = Robolectric.buildActivity(PlaylistAddSongActivity.class, intent).setup().get();
        Host.idle(500);
        ListView list = (ListView) picker.findViewById(R.id.lv_add_song);
        for (int p : positions) {
            // performItemClick needs a row view, so a fresh adapter view for position p is passed,
            // with p also used as the id.
            list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        }
        picker.findViewById(R.id.ib_add_song_save).performClick();
        Host.idle(500);
        // Saving with at least one song chosen must finish the picker.
        assertTrue(picker.isFinishing());
        // The tab's row count is checked only after this restart and resume, so the tab's refresh
        // on returning is part of what the callers test.
        controller.restart().resume();
        Host.idle(1000);
    }

    /**
     * Seeds Favorites with one song whose file exists and one whose file does not, then checks the
     * drop, an add through the picker, playback and removal.
     */
    @Test
    public void favoritesTabDropsGoneSongsAddsRemovesAndPlays() {
        // No file is created for Lost Song, so the tab must show one row and the store must keep
        // only Morning Light.
        Song gone = song("Anna Lee", "Blue Hours", "Lost Song");
        store().insertPlaylist("Favorites");
        store().insertTracks(Arrays.asList(morning(), gone), "Favorites");
        launch(3);

        // The store check two lines down shows that the gone song is removed from the store, not
        // only hidden from the list.
        assertEquals(1, count(R.id.rv_favorite, main));
        assertEquals("Morning Light", rowTitle(R.id.rv_favorite, R.id.tv_item_pl_detail_title, 0));
        assertEquals(Collections.singletonList("Morning Light"), titles("Favorites"));

        // Add: the library is sorted by title (Evening Rain, Highway Song, Morning Light).
        main.findViewById(R.id.ib_favorite_add).performClick();
        addSongsThroughPicker(1);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Highway Song", "Morning Light"), titles("Favorites"));
        assertEquals(2, count(R.id.rv_favorite, main));

        // Play one.
        String playing = rowTitle(R.id.rv_favorite, R.id.tv_item_pl_detail_title, 0);
        // Tapping a favorites row plays it with "Favorites" as the service's current source.
        row(R.id.rv_favorite, 0).performClick();
        Host.idle(1000);
        assertEquals("Favorites", Host.service.getCurrentSource());
        assertEquals(playing, Host.service.getCurrentSong().getTitle());
        assertTrue(Host.service.isPlaying());

        // Remove the other one.
        row(R.id.rv_favorite, 1).findViewById(R.id.ib_item_pl_detail_more).performClick();
        clickPopup(R.id.pw_pl_detail_remove);
        // Row 1 is the song that is not playing, so its removal is allowed and the playing song is
        // left.
        assertEquals(Collections.singletonList(playing), titles("Favorites"));
        assertEquals(1, count(R.id.rv_favorite, main));
    }

    /**
     * Names of the playlists other than favorites, sorted with String order, so uppercase names
     * come first, for example "Mix" before "favorites".
     */
    private List<String> playlists() {
        List<String> names = new ArrayList<>();
        for (Folder f : store().getPlaylistsExceptFavorites()) {
            names.add(f.getName());
        }
        Collections.sort(names);
        return names;
    }

    /** Clicks a playlist row's more button, then an entry of its popup. */
    private void playlistMenu(int position, int entry) {
        row(R.id.rv_playlist, position).findViewById(R.id.ib_item_playlist_more).performClick();
        clickPopup(entry);
    }

    /** Picks an entry of the detail's more menu (0 shuffle all, 1 save as). */
    private void detailMenu(int entry) {
        // The detail's more menu is a popup whose content holds a ListView, so its entries are
        // reached by position rather than by view id.
        main.findViewById(R.id.ib_pl_detail_more).performClick();
        Host.idle(500);
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView());
        menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, entry);
        Host.idle(1000);
    }

    /**
     * Same depth-first search as edit, for the first ListView, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The detail opens inside MainActivity, so its views are then looked up on main.
     */
    private void openPlaylist(int position) {
        row(R.id.rv_playlist, position).performClick();
        Host.idle(1000);
    }

    /**
     * Starts with no playlists, so the single created playlist is always row 0.
     */
    @Test
    public void playlistsTabCreatesRenamesAndDeletes() {
        launch(4);
        main.findViewById(R.id.ib_playlist_add_new_playlist).performClick();
        // The new-playlist dialog takes its name from the first EditText in the dialog.
        answer("Road trip");
        assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Road trip"), playlists());
        assertEquals("Road trip", rowTitle(R.id.rv_playlist, R.id.tv_playlist_name, 0));

        playlistMenu(0, R.id.pw_playlist_rename);
        answer("Drive");
        assertEquals(Collections.singletonList("Drive"), playlists());
        assertEquals("Drive", rowTitle(R.id.rv_playlist, R.id.tv_playlist_name, 0));

        playlistMenu(0, R.id.pw_playlist_delete);
        // Delete shows a confirmation dialog with no field; answering null just presses its
        // positive button.
        answer(null);
        assertEquals("Playlist deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(playlists().isEmpty());
        assertEquals(0, count(R.id.rv_playlist, main));
        // When the last playlist goes, the empty-state text becomes visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_playlist_no_playlist).getVisibility());
    }

    /**
     * Walks one playlist's detail through adding, removing, playing, shuffling and saving a copy,
     * checking the store after each step.
     */
    @Test
    public void playlistDetailAddsRemovesPlaysShufflesAndSavesCopy() {
        store().insertPlaylist("Mix");
        store().insertTracks(Collections.singletonList(morning()), "Mix");
        launch(4);
        openPlaylist(0);
        assertEquals("Mix", ((TextView) main.findViewById(R.id.tv_pl_detail_title)).getText().toString());
        assertEquals(1, count(R.id.rv_pl_detail, main));

        // Add Evening Rain and Highway Song (the library is sorted by title).
        main.findViewById(R.id.ib_pl_detail_add).performClick();
        // Positions 0 and 1 of the title-sorted library are Evening Rain and Highway Song; Morning
        // Light is already in Mix.
        addSongsThroughPicker(0, 1);
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Evening Rain", "Highway Song", "Morning Light"), titles("Mix"));
        assertEquals(3, count(R.id.rv_pl_detail, main));

        // Remove Highway Song.
        int highway = -1;
        // The detail's row order is not assumed, so Highway Song's row is found by title; all
        // three rows must be laid out for rowTitle to pass.
        for (int i = 0; i < 3; i++) {
            if (rowTitle(R.id.rv_pl_detail, R.id.tv_item_pl_detail_title, i).equals("Highway Song")) {
                highway = i;
            }
        }
        row(R.id.rv_pl_detail, highway).findViewById(R.id.ib_item_pl_detail_more).performClick();
        clickPopup(R.id.pw_pl_detail_remove);
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), titles("Mix"));
        assertEquals(2, count(R.id.rv_pl_detail, main));

        // Play one.
        String first = rowTitle(R.id.rv_pl_detail, R.id.tv_item_pl_detail_title, 0);
        row(R.id.rv_pl_detail, 0).performClick();
        Host.idle(1000);
        assertEquals("Mix", Host.service.getCurrentSource());
        assertEquals(first, Host.service.getCurrentSong().getTitle());
        assertTrue(Host.service.isPlaying());
        // The service's queue is the playlist's two remaining songs, not the whole library.
        assertEquals(2, Host.service.getPlaylist().size());

        // Shuffle all.
        detailMenu(0);
        // Shuffle all turns shuffle on and keeps Mix as the source; the first song is not fixed,
        // so only its membership in Mix is checked.
        assertTrue(Host.service.isShuffle());
        assertEquals("Mix", Host.service.getCurrentSource());
        assertTrue(titles("Mix").contains(Host.service.getCurrentSong().getTitle()));

        // Save as a copy.
        detailMenu(1);
        // The save-as dialog is prefilled with "Copy of " followed by the playlist name.
        assertEquals("Copy of Mix", edit(dialog().getWindow().getDecorView()).getText().toString());
        answer(null);
        assertEquals("Playlist saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Copy of Mix", "Mix"), playlists());
        // The copy holds the same titles as Mix.
        assertEquals(titles("Mix"), titles("Copy of Mix"));
    }

    /**
     * Checks the new-playlist name rules: an empty name, a name that is already taken, and the
     * name "Favorites".
     */
    @Test
    public void newPlaylistNameChecks() {
        store().insertPlaylist("Mix");
        launch(4);
        main.findViewById(R.id.ib_playlist_add_new_playlist).performClick();
        answer("");
        assertEquals("Playlist name is empty", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.ib_playlist_add_new_playlist).performClick();
        // An existing name is refused and the list still holds only Mix.
        answer("Mix");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Mix"), playlists());

        // "Favorites" is the favorites' own name: the new playlist is stored as "favorites".
        main.findViewById(R.id.ib_playlist_add_new_playlist).performClick();
        answer("Favorites");
        // The stored lowercase name sorts after "Mix" because uppercase letters come first in
        // String order.
        assertEquals(Arrays.asList("Mix", "favorites"), playlists());
        // The Favorites playlist stays empty, so the new playlist was not merged into it.
        assertEquals(0, store().countTracks("Favorites"));
    }

    /**
     * Checks that rename and save-as refuse an empty name or a name that is taken, and that
     * nothing changes when they do.
     */
    @Test
    public void renameAndSaveAsNameChecks() {
        store().insertPlaylist("Mix");
        store().insertPlaylist("Road");
        store().insertTracks(Collections.singletonList(morning()), "Mix");
        launch(4);
        // Row order is not assumed: if row 0 is not Mix, Mix is row 1.
        int mix = rowTitle(R.id.rv_playlist, R.id.tv_playlist_name, 0).equals("Mix") ? 0 : 1;
        playlistMenu(mix, R.id.pw_playlist_rename);
        answer("");
        assertEquals("Playlist name is empty", ShadowToast.getTextOfLatestToast());
        playlistMenu(mix, R.id.pw_playlist_rename);
        answer("Road");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Mix", "Road"), playlists());
        // Refused renames leave Mix and its single track in place.
        assertEquals(1, store().countTracks("Mix"));

        openPlaylist(mix);
        detailMenu(1);
        answer("");
        assertEquals("Playlist name is empty", ShadowToast.getTextOfLatestToast());
        detailMenu(1);
        answer("Road");
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Mix", "Road"), playlists());
        // A refused save-as onto Road must not copy any track into Road.
        assertEquals(0, store().countTracks("Road"));
    }

    /**
     * Plays the only song of Mix, then checks that removing it and renaming or deleting Mix are
     * all refused.
     */
    @Test
    public void playingPlaylistRefusesRemoveRenameAndDelete() {
        store().insertPlaylist("Mix");
        store().insertTracks(Collections.singletonList(morning()), "Mix");
        launch(4);
        openPlaylist(0);
        // Playing the only song makes Mix the current source, which is what the refusals below
        // depend on.
        row(R.id.rv_pl_detail, 0).performClick();
        Host.idle(1000);
        assertTrue(Host.service.isPlaying());

        row(R.id.rv_pl_detail, 0).findViewById(R.id.ib_item_pl_detail_more).performClick();
        clickPopup(R.id.pw_pl_detail_remove);
        assertEquals("Cannot remove the song that is playing", ShadowToast.getTextOfLatestToast());

        // Returns from the detail to the playlist list, where the playlist row menu lives.
        main.findViewById(R.id.ib_pl_detail_back).performClick();
        Host.idle(1000);
        playlistMenu(0, R.id.pw_playlist_rename);
        assertEquals("Cannot rename a playlist while one of its songs is playing", ShadowToast.getTextOfLatestToast());
        playlistMenu(0, R.id.pw_playlist_delete);
        assertEquals("Cannot delete a playlist while one of its songs is playing", ShadowToast.getTextOfLatestToast());
        // After the three refusals the playlist and its track are unchanged.
        assertEquals(Collections.singletonList("Mix"), playlists());
        assertEquals(Collections.singletonList("Morning Light"), titles("Mix"));
    }

    /**
     * Opens the picker from the favorites tab and saves with nothing chosen.
     */
    @Test
    public void addSongsRefusesAnEmptyChoice() {
        launch(3);
        main.findViewById(R.id.ib_favorite_add).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        PlaylistAddSongActivity picker = Robolectric.buildActivity(PlaylistAddSongActivity.class, intent).setup().get();
        Host.idle(500);
        // The library holds three songs.
        assertEquals(3, ((ListView) picker.findViewById(R.id.lv_add_song)).getAdapter().getCount());
        picker.findViewById(R.id.ib_add_song_save).performClick();
        assertEquals("Choose at least one song", ShadowToast.getTextOfLatestToast());
        // The picker stays open after a refused save, and nothing is added to favorites.
        assertTrue(!picker.isFinishing());
        assertEquals(0, store().countTracks("Favorites"));
    }
}
