/*
 * Lists the device's music tracks from MediaStore in a RecyclerView, sorted by title, with ad
 * entries mixed in by MusicUtils.insertAdItems, and lets the user search, refresh and play them.
 * On view creation it posts a storage-permission check that either loads songs or asks for
 * permission, and the permission result then loads songs or shows the empty state. The full sorted
 * list is cached in the Analytics singleton under key 0, so search filters that cache instead of
 * querying again. Tapping a song publishes the shown list without ads under key 3, sets key 1 to 0
 * and hands the song to MainActivity.
 */
package com.bralerex.musicplayer.fragment;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.activities.SettingsActivity;
import com.bralerex.musicplayer.adapter.SongAdapter;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.AlbumArtTask;
import com.bralerex.musicplayer.store.EmbeddedArtTask;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.DividerItemDecoration;
import com.bralerex.musicplayer.utils.ItemClickSupport;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SongFragment extends android.support.v4.app.Fragment {

    private SwipeRefreshLayout refreshLayout;
    /**
     * Shared with SongAdapter through its constructor, so every clear or addAll here must be
     * followed by notifyDataSetChanged; holds both Song objects and ad entries, which is why its
     * type is Object.
     */
    private List<Object> songs;
    private RecyclerView songList;
    private SongAdapter songAdapter;
    private TextView emptyText;
    private ImageView emptyImage;
    private ViewGroup adContainer;
    private int pageNo;
    private AutoCompleteTextView searchField;
    private ImageButton settingsButton;
    private ProgressBar loadingBar;
    /**
     * Tells whether the current contents of songs have already been published under key 3; each
     * time songs is refilled this goes back to false, so the next tap publishes the new list
     * exactly once.
     */
    private boolean songsSaved=false;

    /**
     * Search mode is a visibility swap: the title, settings and search buttons hide while the
     * search row shows, and the back and clear buttons reverse it.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_song);
        android.support.v7.app.AppCompatActivity app = (android.support.v7.app.AppCompatActivity) getActivity();
        app.setSupportActionBar(toolbar);
        if (app.getSupportActionBar() != null) {
            app.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        settingsButton = (ImageButton) toolbar.findViewById(R.id.ib_song_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
        final TextView songTitle = (TextView) toolbar.findViewById(R.id.tv_song_title);
        final RelativeLayout rlSearch = (RelativeLayout) toolbar.findViewById(R.id.rl_song_search);

        searchField = (AutoCompleteTextView) toolbar.findViewById(R.id.actv_song_search_track);
        searchField.getBackground().setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any of these keyboard actions runs the filter; returning false leaves the event
                // unconsumed, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    String query = searchField.getText().toString();
                    filterSongs(query);

                }
                return false;
            }
        });
        // Filtering runs on every keystroke, so the list narrows as the user types; clearing the
        // text also passes through here with an empty string, which every title contains,
        // restoring the full list.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterSongs(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final ImageButton searchButton = (ImageButton) toolbar.findViewById(R.id.ib_song_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                settingsButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                songTitle.setVisibility(View.GONE);
                rlSearch.setVisibility(View.VISIBLE);
                searchField.requestFocus();
                MusicUtils.setKeyboardVisible(getActivity(), true);
            }
        });
        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.ib_song_search_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                // Setting null text fires the watcher with empty text, so leaving search restores
                // the unfiltered list as a side effect.
                searchField.setText(null);
                settingsButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                songTitle.setVisibility(View.VISIBLE);
                rlSearch.setVisibility(View.GONE);
                MusicUtils.setKeyboardVisible(getActivity(), false);
            }
        });
        ImageButton clearButton = (ImageButton) toolbar.findViewById(R.id.ib_song_clear_search_text);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                // The clear button works in two stages: the first tap empties the text, and a tap
                // with the field already empty closes the search row and the keyboard.
                if (searchField.getText() != null && !searchField.getText().toString().isEmpty()) {
                    searchField.setText(null);
                } else {
                    settingsButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    songTitle.setVisibility(View.VISIBLE);
                    rlSearch.setVisibility(View.GONE);
                    MusicUtils.setKeyboardVisible(getActivity(), false);
                }
            }
        });
    }

    /**
     * Runs when storage permission is refused; it also empties the key 0 cache, so later searches
     * find nothing instead of stale songs, and it shows the empty image, text and ad container.
     */
    private void clearSongs() {
        loadingBar.setVisibility(View.VISIBLE);
        List<Song> blankList = new ArrayList<>();
        // key 0: list of all songs
        Analytics.getInstance().put(0, blankList);
        songs.clear();
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.VISIBLE);
        songAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        loadingBar.setVisibility(View.GONE);
    }

    public SongFragment() {
    }

    public static SongFragment newInstance(int pageNo) {

        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        SongFragment f = new SongFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Drops every entry that is not a Song by letting the cast fail, so ad items vanish; for
     * example [songA, ad, songB] becomes [songA, songB].
     */
    private List<Song> toSongs(List<Object> input) {
        List<Song> songs = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            Song song;
            try {
                song = (Song) input.get(i);
            } catch (Exception e) {
                continue;
            }
            songs.add(song);
        }
        return songs;
    }

    /**
     * Matches the query as a case-insensitive substring of each cached title, so "LOVE" matches
     * "Endless love". A non-empty result replaces the shown list and inserts ads again; no match
     * clears the list and shows the empty state.
     */
    private void filterSongs(String query) {
        loadingBar.setVisibility(View.VISIBLE);
        @SuppressWarnings("unchecked")
        List<Song> allSongs = (List<Song>) Analytics.getInstance().get(0);
        List<Song> temp = new ArrayList<>();
        for (Song song : allSongs) {
            if (song.getTitle().toLowerCase().contains(query.toLowerCase())) {
                temp.add(song);
            }
        }
        if (temp.size() > 0) {
            songs.clear();
            songs.addAll(temp);
            MusicUtils.insertAdItems(songs);
            // The filtered list differs from the one last published, so the next play must publish
            // it again.
            songsSaved=false;
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        } else {
            songs.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
        songAdapter.notifyDataSetChanged();
        loadingBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Check permission to access/modify storage
     **/
    private void checkStoragePermission(boolean whileOpening) {
        // Request code 123 must match the case handled in onRequestPermissionsResult; when
        // permission is already held, songs load at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        } else {
            loadSongs(whileOpening);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.frag_song, container, false);
    }

    /**
     * Posted to the handler so it runs after the current message. A non-empty search re-filters
     * the cached list without touching MediaStore; otherwise it reloads with whileOpening false,
     * which moves embedded-art reading to a separate task.
     */
    public void refreshSongs() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String query = searchField.getText().toString();
                if (!query.isEmpty())
                    filterSongs(query);
                else checkStoragePermission(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadSongs(true);

                } else {
                    clearSongs();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the page number that newInstance stored under the same PAGE_NO key; calling the
        // fragment without those arguments fails here.
        pageNo = this.getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        // These views are looked up in the hosting activity rather than in the inflated fragment
        // view, so they must exist in the activity's hierarchy by now.
        loadingBar = (ProgressBar) getActivity().findViewById(R.id.pb_song_loading);
        loadingBar.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_song_no_song);
        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_song_no_song);
        adContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_song);
        MusicUtils.loadAds(adContainer);

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_song);

        // The list is created before the adapter so both share the same instance for the
        // fragment's life.
        songs = new ArrayList<>();
        songAdapter = new SongAdapter(getActivity(), songs, 0);
        songList = (RecyclerView) getActivity().findViewById(R.id.rv_song);
        songList.setAdapter(songAdapter);
        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        songList.addItemDecoration(itemDecoration);

        ItemClickSupport.attachTo(songList)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // Only view type 0, a song row, starts playback; taps on ad rows are
                        // ignored.
                        int itemState = MusicUtils.getViewType(songs, position);
                        if (itemState == 0) {
                            playSongAt(position);
                        }
                    }
                });
        // Posted so the permission check and the synchronous load run after view setup has
        // returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                checkStoragePermission(true);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSongs();
                // Hides the bar at once; the posted refresh work later shows and hides it again
                // itself.
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A tap on the song that is already selected, when playback came from this list (key 1 is 0),
     * only opens the player. The song must match title, artist and path. Any other tap marks this
     * list as the source, publishes the list if needed, and plays.
     */
    private void playSongAt(int position) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        final Song song = (Song) songs.get(position);
        // key 2: current selection, key 1: code of the list that started playback
        final PlaybackSelection selection = (PlaybackSelection) Analytics.getInstance().get(2);
        int currentActivity = (int) Analytics.getInstance().get(1);
        if (currentActivity == 0 && song.getTitle().equals(selection.getTitle())
                && song.getArtist().equals(selection.getArtist()) && song.getPath().equals(selection.getPath())) {
            Intent intent = new Intent(mainActivity, PlayerActivity.class);
            startActivity(intent);
            MusicUtils.setKeyboardVisible(mainActivity, false);
            return;
        }
        Analytics.getInstance().put(1, 0);
        // The published list has the ads stripped, so the player works with songs only.
        if (!songsSaved)
        {
            List<Song> listToPlay = toSongs(songs);
            // key 3: list to play
            Analytics.getInstance().put(3, listToPlay);
            songsSaved = true;
        }
        // Bounds check before the second lookup; the Song passed on is the tapped entry itself.
        if (position >= 0 && position < songs.size())
            mainActivity.playSong((Song) songs.get(position), "", 0);
    }

    /**
     * Queries MediaStore on the calling thread, then sorts again by title with String.compareTo.
     * That sort is case-sensitive, so "Zebra" comes before "apple". The second sort is needed
     * because the titles are taken from file paths, not from the TITLE column the query was
     * ordered by.
     */
    private void loadSongs(final boolean whileOpening) {
        loadingBar.setVisibility(View.VISIBLE);
        final List<Song> songList = queryMediaStore(whileOpening);
        Collections.sort(songList, new Comparator() {

            private int compareTitles(Song obj1, Song obj2) {
                return obj1.getTitle().compareTo(obj2.getTitle());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareTitles((Song) o1, (Song) o2);
            }
        });
        // The cache is written before the list is shown, so searches and clearSongs both work from
        // this copy.
        Analytics.getInstance().put(0, songList);
        if (songList.size() > 0) {
            songs.clear();
            songs.addAll(songList);
            MusicUtils.insertAdItems(songs);
            songsSaved = false;
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            // Unlike filtering, a load also hides the ad container whenever songs exist.
            adContainer.setVisibility(View.GONE);
        } else {
            songs.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.VISIBLE);
        }
        songAdapter.notifyDataSetChanged();
        loadingBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        ((MainActivity) getActivity()).markOtherTabsLoaded(0);
        // When opening, art was already read inside the query; on later loads EmbeddedArtTask
        // fills it in and gets the adapter so it can update rows.
        if (!whileOpening) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    new EmbeddedArtTask(songAdapter, songList).execute();
                }
            });
        }
        // AlbumArtTask runs after every load, delayed by 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new AlbumArtTask(getActivity(), songList).execute();
            }
        }, 1000);
    }

    /**
     * Builds one Song per MediaStore audio row that is flagged as music, optionally reading each
     * file's embedded picture with a single reused retriever.
     */
    private List<Song> queryMediaStore(boolean whileOpening) {
        final List<Song> songList = new ArrayList<>();
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID
        };
        // Keeps only rows MediaStore flags as music, which leaves out other audio such as
        // ringtones or notifications if the provider tags them that way.
        String selection = "is_music != 0";
        Cursor cursor = musicResolver.query(musicUri,
                projection, selection, null, MediaStore.Audio.Media.TITLE + " " + "ASC");
        if (cursor != null) {
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body never
            // runs and an empty list comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int songId = cursor.getInt(cursor.getColumnIndex(projection[0]));
                String songArtist = cursor.getString(cursor.getColumnIndex(projection[2]));
                String songAlbum = cursor.getString(cursor.getColumnIndex(projection[3]));
                String duration = cursor.getString(cursor.getColumnIndex(projection[4]));
                String path = cursor.getString(cursor.getColumnIndex(projection[5]));
                Long albumId = cursor.getLong(cursor.getColumnIndex(projection[6]));
                // The title comes from the file path, not the TITLE column, so it can differ from
                // the sort key the query used.
                String songTitle = MusicUtils.getTitleFromPath(path);

                Song song = new Song(songId, songTitle, songArtist, songAlbum, duration, path);
                song.setAlbumId(albumId);
                // read embedded art into the song
                if (whileOpening) {
                    // Tries the plain path first and falls back to the overload with an empty
                    // header map; if both throw, this file's art is skipped and the song is still
                    // added.
                    boolean sourceSet = true;
                    try {
                        metaRetriever.setDataSource(path);
                    } catch (Exception e) {
                        try {
                            metaRetriever.setDataSource(path, new HashMap<String, String>());
                        } catch (Exception e1) {
                            sourceSet = false;
                        }
                    }
                    if (sourceSet) {
                        try {
                            byte[] art = metaRetriever.getEmbeddedPicture();
                            // Only non-empty art is stored, so songs without a picture keep
                            // whatever default Song has.
                            if (art != null && art.length > 0) {
                                song.setPicture(art);
                            }
                        } catch (Exception e1) {
                        }
                    }
                }
                songList.add(song);
                cursor.moveToNext();
            }
            cursor.close();
        }
        // Released once after the loop because one retriever serves every row; errors on release
        // are ignored.
        try {
            metaRetriever.release();
        } catch (Exception e) {
        }
        return songList;
    }

    /**
     * Redraws rows without reloading, for callers whose song data changed elsewhere.
     */
    public void notifySongsChanged() {
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads ads into the empty-state container and redraws the list, which also shows ad
     * entries.
     */
    public void reloadAds() {
        MusicUtils.loadAds(adContainer);
        songAdapter.notifyDataSetChanged();
    }

    /**
     * A reload from outside uses whileOpening false, so embedded art comes from the background
     * task, not the query.
     */
    public void reloadSongs() {
        loadSongs(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the keyboard again when the user comes back with search focused.
        if (searchField.isFocused()) {
            MusicUtils.setKeyboardVisible(getActivity(), true);
        }
    }

}
