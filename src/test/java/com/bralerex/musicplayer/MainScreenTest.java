/*
 * Robolectric tests of MainActivity and its Songs tab. Each test prepares the music folder and
 * library with Host.start, launches the activity, then acts through clicks, typed text, touch
 * events and direct calls, and reads back the views, the service in Host.service and the started
 * intents. Helpers find views by id, collect the titles the song list has bound, type into the
 * search bar, tap a row, and add rows straight to MediaStore to stand for songs that appear after
 * launch. Launch and most actions are followed by Host.idle before anything is read.
 */
package com.bralerex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.service.MusicServiceLocal;
import com.bralerex.musicplayer.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen, the Songs tab, search, playing, leaving, the floating button. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity activity;

    /**
     * setup() takes the activity through create, start and resume and makes it visible; the
     * instance is kept in the activity field, which view and the assertions read, and a second
     * call replaces it with a new screen.
     */
    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(2000);
        return activity;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The song titles on the Songs tab, top to bottom. */
    private List<String> shownTitles() {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so reading
        // every position works only while all rows fit on screen, as with the few songs here.
        Host.idle(500);
        RecyclerView list = view(R.id.rv_song);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView title = holder.itemView.findViewById(R.id.tv_item_song_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private void tapSong(int position) {
        Host.idle(500);
        RecyclerView list = view(R.id.rv_song);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle(500);
    }

    /**
     * Opens the search bar and then sets the text; the assertions show the list filters as the
     * text changes, with no submit step.
     */
    private void search(String text) {
        view(R.id.ib_song_search).performClick();
        ((TextView) view(R.id.actv_song_search_track)).setText(text);
    }

    /**
     * Every row added here gets artist Cleo Dunn and album Later; the stored title need not match
     * what the Songs tab shows, as the Zulu row proves.
     */
    private static void addToLibrary(String path, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Cleo Dunn");
        values.put(MediaStore.Audio.Media.ALBUM, "Later");
        values.put(MediaStore.Audio.Media.ALBUM_ID, 9);
        values.put(MediaStore.Audio.Media.DURATION, 2000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The tab's icon must come from the selected or unselected AppConstants array at the same
     * index, and its title colour must be colorToolbar when selected and colorToolbarInactive
     * otherwise.
     */
    private void assertTab(int index, boolean selected) {
        TabLayout tabs = view(R.id.sliding_tabs);
        View custom = tabs.getTabAt(index).getCustomView();
        int colour = ((TextView) custom.findViewById(R.id.tv_tab_title)).getCurrentTextColor();
        int icon = shadowOf(((ImageView) custom.findViewById(R.id.iv_tab_icon)).getDrawable()).getCreatedFromResId();
        int[] icons = selected ? AppConstants.tabIconsSelected : AppConstants.tabIcons;
        assertEquals(icons[index], icon);
        assertEquals(activity.getResources().getColor(selected ? R.color.colorToolbar : R.color.colorToolbarInactive), colour);
    }

    @Test
    public void startRunsServiceAndShowsFiveTabsThatFollowThePager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service start is read from the Application before any activity is built, so it is
        // started as the application comes up, not by MainActivity.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(MusicServiceLocal.class.getName(), started.getComponent().getClassName());
        Host.start(null);
        // An uncaught exception is logged, then handed on to the handler that was there before.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler is installed before launch so the one MainActivity installs has
        // something to hand on to; finally puts the original back so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            launch();
            RuntimeException crash = new RuntimeException("crash");
            // Calls whichever handler is current after launch; the crash must reach the recording
            // handler unchanged and exactly once.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        TabLayout tabs = view(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        String[] names = {"Songs", "Albums", "Artists", "Favorites", "Playlists"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_tab_title)).getText().toString());
            assertTab(i, i == 0);
        }
        ((ViewPager) view(R.id.viewpager)).setCurrentItem(2);
        Host.idle(500);
        assertTab(2, true);
        assertTab(0, false);
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    @Test
    public void songsTabListsTheLibrarySortedWithTitlesFromFileNames() throws Exception {
        File dir = Host.start(null);
        // The row's title is Zulu but the tab shows Dawn Chorus, the file name without its
        // extension, and sorting on the shown title puts it first: D before E, H and M.
        addToLibrary(new File(dir, "Cleo Dunn/Later/Dawn Chorus.wav").getPath(), "Zulu");
        launch();
        assertEquals(Arrays.asList("Dawn Chorus", "Evening Rain", "Highway Song", "Morning Light"), shownTitles());
        assertEquals(View.GONE, view(R.id.tv_song_no_song).getVisibility());
    }

    @Test
    public void songsTabShowsEmptyStateWithoutMusic() throws Exception {
        // A new empty temporary folder replaces the default music folder, so the library has no
        // songs.
        Host.start(Files.createTempDirectory("empty").toFile());
        launch();
        assertEquals(0, ((RecyclerView) view(R.id.rv_song)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.tv_song_no_song).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_song_no_song).getVisibility());
    }

    @Test
    public void songsTabShowsEmptyStateWhenStorageIsRefused() throws Exception {
        Host.start(null);
        // Host's part without the grant: storage is not granted, and the user refuses the request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // With the permission denied the activity must ask for WRITE_EXTERNAL_STORAGE; the test
        // answers through onRequestPermissionsResult as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle(500);
        assertEquals(0, ((RecyclerView) view(R.id.rv_song)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.tv_song_no_song).getVisibility());
    }

    @Test
    public void pullToRefreshPicksUpANewSong() throws Exception {
        File dir = Host.start(null);
        launch();
        assertEquals(3, shownTitles().size());
        File added = new File(dir, "Cleo Dunn/Later/Alpine Air.wav");
        Host.writeWav(added, 2);
        addToLibrary(added.getPath(), "Alpine Air");
        SwipeRefreshLayout refresh = view(R.id.srl_song);
        refresh.setRefreshing(true);
        // The pull gesture ends in the layout's listener: call it as the layout does.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Host.idle(500);
        // Alpine Air sorts ahead of the three Host songs, and the spinner must be off once the
        // reload is done.
        assertEquals(Arrays.asList("Alpine Air", "Evening Rain", "Highway Song", "Morning Light"), shownTitles());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void searchFiltersByTitleAndBackClosesIt() throws Exception {
        Host.start(null);
        launch();
        // Upper-case RAIN still finds Evening Rain, so the title match ignores case.
        search("RAIN");
        assertEquals(View.VISIBLE, view(R.id.rl_song_search).getVisibility());
        assertEquals(View.GONE, view(R.id.ib_song_search).getVisibility());
        assertEquals(Arrays.asList("Evening Rain"), shownTitles());

        // Back closes the bar, shows the search button again, empties the field and brings the
        // full list back.
        view(R.id.ib_song_search_back).performClick();
        assertEquals(View.GONE, view(R.id.rl_song_search).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ib_song_search).getVisibility());
        assertEquals("", ((TextView) view(R.id.actv_song_search_track)).getText().toString());
        assertEquals(3, shownTitles().size());
    }

    // Clear empties the field first, then closes the search
    @Test
    public void clearEmptiesTheQueryThenClosesTheSearch() throws Exception {
        Host.start(null);
        launch();
        search("zzz");
        // A query with no match shows the same empty-state text as an empty library.
        assertEquals(0, shownTitles().size());
        assertEquals(View.VISIBLE, view(R.id.tv_song_no_song).getVisibility());
        // The first click restores all three songs with the bar still open; only a click on an
        // already empty field closes it and brings back tv_song_title.
        view(R.id.ib_song_clear_search_text).performClick();
        assertEquals(View.VISIBLE, view(R.id.rl_song_search).getVisibility());
        assertEquals(3, shownTitles().size());
        view(R.id.ib_song_clear_search_text).performClick();
        assertEquals(View.GONE, view(R.id.rl_song_search).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_song_title).getVisibility());
    }

    @Test
    public void tapPlaysTheSongAndTappingItAgainOpensThePlayer() throws Exception {
        Host.start(null);
        launch();
        assertEquals(View.GONE, view(R.id.fab_playing).getVisibility());
        // Row 1 of the sorted list is Highway Song; a tap on a song that is not playing starts it
        // in the service and shows the button, but opens no other screen.
        tapSong(1);
        assertEquals("Highway Song", Host.service.getCurrentSong().getTitle());
        assertTrue(Host.service.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.fab_playing).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second tap on the song already playing opens PlayerActivity.
        tapSong(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backShowsTheExitDialogUnlessNeverShowAgainWasTicked() throws Exception {
        Host.start(null);
        launch();
        activity.onBackPressed();
        Host.idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // Ticking the box and pressing the negative button closes the dialog without finishing,
        // and the tick is kept.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Back now finishes the activity at once; the latest dialog is still the first one, so no
        // new dialog was made.
        activity.onBackPressed();
        Host.idle(100);
        assertTrue(activity.isFinishing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    private void touch(View v, int action, float x, float y) {
        // Down and event time are 0 and meta state is 0; obtain puts x and y in both the view and
        // raw coordinates, and the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void fabDragIsKeptAndATapOpensThePlayer() throws Exception {
        Host.start(null);
        launch();
        tapSong(0);
        View fab = view(R.id.fab_playing);
        float x0 = fab.getX();
        float y0 = fab.getY();
        // The button is grabbed 10 pixels right of and below its corner; a move to 110, 210 keeps
        // that offset, so its left edge ends at 110 - 10 = 100.
        touch(fab, MotionEvent.ACTION_DOWN, x0 + 10, y0 + 10);
        touch(fab, MotionEvent.ACTION_MOVE, 110, 210);
        touch(fab, MotionEvent.ACTION_UP, 110, 210);
        // After a drag the position is saved in FAB_PREF under FAB_X and FAB_Y, and the drag is
        // not taken as a tap, so no screen opens.
        SharedPreferences prefs = activity.getSharedPreferences("com.bralerex.musicplayer.FAB_PREF", 0);
        assertEquals(fab.getX(), prefs.getFloat("FAB_X", -1), 0.5);
        assertEquals(fab.getY(), prefs.getFloat("FAB_Y", -1), 0.5);
        assertEquals(100, fab.getX(), 0.5);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A down and up one pixel apart count as a tap and open PlayerActivity.
        touch(fab, MotionEvent.ACTION_DOWN, 120, 220);
        touch(fab, MotionEvent.ACTION_UP, 121, 221);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new main screen puts the button where it was left, and shows it for the playing song.
        launch();
        fab = view(R.id.fab_playing);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(100, fab.getX(), 0.5);
        // On the new screen X comes back as saved, while Y is expected 50 lower than the saved
        // value.
        assertEquals(prefs.getFloat("FAB_Y", -1) - 50, fab.getY(), 0.5);
    }

    // Another song plays at once; the queue is the list shown (a search narrows it)
    @Test
    public void aTapOnAnotherSongPlaysItWithTheShownListAsQueue() throws Exception {
        Host.start(null);
        launch();
        // Searching for o keeps Highway Song and Morning Light; Evening Rain has no o.
        search("o");
        assertEquals(Arrays.asList("Highway Song", "Morning Light"), shownTitles());
        tapSong(1);
        // Row 1 started Morning Light; tapping row 0 switches straight to Highway Song with no
        // player screen, since only a tap on the playing song opens it.
        tapSong(0);
        assertEquals("Highway Song", Host.service.getCurrentSong().getTitle());
        assertTrue(Host.service.isPlaying());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The service queue holds only the two songs the search left on screen, in shown order.
        assertEquals(2, Host.service.getPlaylist().size());
        assertEquals("Morning Light", Host.service.getPlaylist().get(1).getTitle());

        view(R.id.ib_song_search_back).performClick();
        // With the search closed, the queue is rebuilt from all three songs.
        tapSong(0);
        assertEquals("Evening Rain", Host.service.getCurrentSong().getTitle());
        assertEquals(3, Host.service.getPlaylist().size());
    }

    // A search starts from the whole library each time; a refresh keeps the result
    @Test
    public void searchAlwaysStartsFromTheWholeLibraryAndSurvivesARefresh() throws Exception {
        Host.start(null);
        launch();
        search("zzz");
        assertEquals(0, shownTitles().size());
        ((TextView) view(R.id.actv_song_search_track)).setText("light");
        assertEquals(Arrays.asList("Morning Light"), shownTitles());
        // Reloading the Songs tab applies the query still in the field to the reloaded list and
        // keeps the empty-state text hidden.
        activity.setTabLoaded(0);
        assertEquals(Arrays.asList("Morning Light"), shownTitles());
        assertEquals(View.GONE, view(R.id.tv_song_no_song).getVisibility());
    }

    private boolean onScreen(View root, String text) {
        // isShown is false for a hidden view or one with a hidden ancestor, so only visible text
        // counts, and the text must match exactly.
        if (!root.isShown()) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (onScreen(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // MainActivity's tab flags: a Songs reload marks the other tabs, which reload when shown
    @Test
    public void aSongsReloadReachesTheOtherTabsWhenTheyAreShown() throws Exception {
        File dir = Host.start(null);
        launch();
        ViewPager pager = view(R.id.viewpager);
        // Showing page 2 once lets it build its list before the new song is added.
        pager.setCurrentItem(2);
        Host.idle(500);
        pager.setCurrentItem(0);
        Host.idle(500);
        File added = new File(dir, "Cleo Dunn/Later/Alpine Air.wav");
        Host.writeWav(added, 2);
        addToLibrary(added.getPath(), "Alpine Air");
        // Reloading Songs picks up the fourth song, while the page 2 list must not show Cleo Dunn
        // yet.
        activity.setTabLoaded(0);
        assertEquals(4, shownTitles().size());
        assertFalse(onScreen(view(R.id.fragment_artist_container), "Cleo Dunn"));

        // Only when page 2 is shown again does it list Cleo Dunn.
        pager.setCurrentItem(2);
        Host.idle(1000);
        assertTrue(onScreen(activity.findViewById(R.id.fragment_artist_container), "Cleo Dunn"));
    }
}
