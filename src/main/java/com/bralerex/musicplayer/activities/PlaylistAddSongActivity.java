/*
 * Lets the user pick songs from the library and add them to the playlist or favorites named by the
 * launching intent. onCreate reads the intent extras and builds the list with an empty adapter,
 * then posts loadSongs to run after onCreate returns. loadSongs fills the list and allocates the
 * selected array. Row taps flip an entry in that array and mirror it into the adapter, and the
 * save button collects the flagged songs in list order and hands them to PlaylistStore. The back
 * arrow, system back and a successful save each ask FavoriteFragment or PlaylistHostFragment to
 * refresh, depending on isFavorite.
 */
package com.bralerex.musicplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.adapter.AddSongAdapter;
import com.bralerex.musicplayer.fragment.FavoriteFragment;
import com.bralerex.musicplayer.fragment.PlaylistHostFragment;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAddSongActivity extends AppCompatActivity {
    private List<Song> songs;
    private String playlistTitle;
    private AddSongAdapter adapter;
    /**
     * Indexed like songs; it is null until loadSongs runs, and is then sized to the library list
     * with every entry false.
     */
    private boolean[] selected;
    private ImageView emptyIcon;
    private TextView emptyText;
    /**
     * Comes from the IS_ADDING_TO_FAVORITE extra and is false when the extra is absent; it decides
     * which fragment is told to refresh and which toast is shown.
     */
    private boolean isFavorite;

    private void setupToolbar() {
        // Setup toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_add_song);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Setup back button.
        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.ib_add_song_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AppConstants.fadeAnimation);
                if (isFavorite) {
                    FavoriteFragment.requestRefresh();
                } else {
                    PlaylistHostFragment.requestDetail();
                }
                finish();
            }
        });
        // Setup save button.
        ImageButton saveButton = (ImageButton) toolbar.findViewById(R.id.ib_add_song_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AppConstants.fadeAnimation);
                List<Song> selectedSongs = getSelectedSongs();
                // When nothing is flagged, nothing is stored and the activity stays open, showing
                // a centered toast instead.
                if (selectedSongs.size() > 0) {
                    PlaylistStore.getInstance(PlaylistAddSongActivity.this).insertTracks(selectedSongs, playlistTitle);
                    if (isFavorite) {
                        Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT).show();
                        FavoriteFragment.requestRefresh();
                    } else {
                        Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();
                        PlaylistHostFragment.requestDetail();
                    }
                    finish();
                } else {
                    Toast toast = Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_at_least_one_song, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    private void loadSongs() {
        // The library list comes from Analytics.getInstance().get(0) through an unchecked cast to
        // List<Song>.
        List<Song> librarySongs = (List<Song>) Analytics.getInstance().get(0);
        selected = new boolean[librarySongs.size()];
        if (librarySongs.size() > 0) {
            // Copied into the activity's own list, which the adapter was given in onCreate, so the
            // adapter shows the new rows after notifyDataSetChanged.
            songs.clear();
            songs.addAll(librarySongs);
            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        } else {
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
        // Clears the adapter's own check marks so they match the newly allocated, all-false
        // selected array.
        adapter.resetSelection();
        adapter.notifyDataSetChanged();
    }

    private List<Song> getSelectedSongs() {
        List<Song> selectedSongs = new ArrayList<>();
        // Walks the flags in index order, e.g. selected {true, false, true} yields songs 0 and 2
        // in that order.
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                selectedSongs.add(songs.get(i));
            }
        }
        return selectedSongs;
    }

    @Override
    public void onBackPressed() {
        // Mirrors the back arrow, so system back sends the same refresh request before the
        // activity closes.
        if (isFavorite) {
            FavoriteFragment.requestRefresh();
        } else {
            PlaylistHostFragment.requestDetail();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_playlist_add_song);
        // Setup toolbar.
        setupToolbar();
        // Set playlist title.
        TextView selectedPlaylist = (TextView) findViewById(R.id.tv_add_song_selected);
        selectedPlaylist.setSelected(true);
        Intent data = getIntent();
        if (data != null) {
            playlistTitle = data.getStringExtra("SELECTED_PLAYLIST_TITLE");
            isFavorite = data.getBooleanExtra("IS_ADDING_TO_FAVORITE", false);
        }
        // playlistTitle stays null when there is no intent or the extra is missing; that null is
        // shown here and is also passed to insertTracks on save.
        selectedPlaylist.setText(playlistTitle);
        emptyText = (TextView) findViewById(R.id.tv_add_song_no_song);
        emptyIcon = (ImageView) findViewById(R.id.iv_add_song_no_song);
        // Setup songs list.
        songs = new ArrayList<>();
        // Setup main ListView.
        ListView songList = (ListView) findViewById(R.id.lv_add_song);
        adapter = new AddSongAdapter(PlaylistAddSongActivity.this, songs);
        songList.setAdapter(adapter);
        // Posting defers loadSongs to a later pass of the main looper, after onCreate and the view
        // setup have finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each tap flips the flag and gives the adapter the same value, keeping the two
                // selections in step.
                if (selected[i]) {
                    selected[i] = false;
                    adapter.setSelected(i, false);
                } else {
                    selected[i] = true;
                    adapter.setSelected(i, true);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
