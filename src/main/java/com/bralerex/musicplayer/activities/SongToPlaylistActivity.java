/*
 * Lets the user add one song to one or more playlists other than favorites, and create new
 * playlists on the way. onCreate finds the song passed in the intent within the track list kept by
 * Analytics, binds a list view to the playlists field, and posts refreshPlaylists so the store is
 * read after onCreate returns. The selectedFlags array matches playlists by index: a tap flips a
 * flag and the adapter's check, getSelectedPlaylists turns the flags into Folders, and save
 * inserts the song into each one. The back button, system back and a successful save each call
 * PlaylistHostFragment.requestRefresh before leaving.
 */
package com.bralerex.musicplayer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.adapter.SongToPlaylistAdapter;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.fragment.PlaylistHostFragment;
import com.bralerex.musicplayer.model.Folder;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.List;

public class SongToPlaylistActivity extends AppCompatActivity {

    // views
    private ImageButton saveButton;
    private ImageView noPlaylistIcon;
    private TextView noPlaylistText;
    // playlists variables
    private List<Folder> playlists;
    /**
     * Same index order as playlists; it is rebuilt with all entries false on every refresh, so
     * earlier selections are dropped.
     */
    private boolean[] selectedFlags;
    private SongToPlaylistAdapter playlistAdapter;
    /**
     * The matching instance from the shared track list, not the copy taken from the intent.
     */
    private Song song;

    /**
     * Linear, case-sensitive scan over the currently loaded playlist names.
     */
    private boolean hasPlaylistNamed(String playlistName) {
        for (int i = 0; i < playlists.size(); i++) {
            if (playlistName.equals(playlists.get(i).getName())) {
                return true;
            }
        }
        return false;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_song_to_pl);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.ib_song_to_pl_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                PlaylistHostFragment.requestRefresh();
                SongToPlaylistActivity.this.finish();
            }
        });

        saveButton = (ImageButton) toolbar.findViewById(R.id.ib_song_to_pl_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                List<Folder> selectedPlaylists = getSelectedPlaylists();
                if (selectedPlaylists.size() > 0) {
                    // insertTracks takes a list, so one single-song list is built and reused for
                    // every selected playlist.
                    List<Song> songs = new ArrayList<>();
                    songs.add(song);
                    for (int i = 0; i < selectedPlaylists.size(); i++) {
                        PlaylistStore.getInstance(SongToPlaylistActivity.this).
                                insertTracks(songs, selectedPlaylists.get(i).getName());
                    }
                    Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();
                    PlaylistHostFragment.requestRefresh();
                    finish();
                } else {
                    Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_at_least_one_playlist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    /**
     * Walks the flags in index order so the result keeps list order. For example, flags [true,
     * false, true] give playlists 0 and 2.
     */
    private List<Folder> getSelectedPlaylists() {
        List<Folder> selectedPlaylists = new ArrayList<>();
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i]) {
                selectedPlaylists.add(playlists.get(i));
            }
        }
        return selectedPlaylists;
    }

    private void refreshPlaylists() {
        List<Folder> datas = PlaylistStore.getInstance(SongToPlaylistActivity.this).getPlaylistsExceptFavorites();
        // Sized to the fresh data so each row index has a flag.
        selectedFlags = new boolean[datas.size()];
        // create playlist items
        if (datas.size() > 0) {
            playlists.clear();
            playlists.addAll(datas);
            // Save is offered only when at least one playlist exists; otherwise the empty-state
            // icon and text take its place.
            saveButton.setVisibility(View.VISIBLE);
            noPlaylistIcon.setVisibility(View.GONE);
            noPlaylistText.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
            noPlaylistIcon.setVisibility(View.VISIBLE);
            noPlaylistText.setVisibility(View.VISIBLE);
        }
        // Clears the adapter's own check state so it matches the new all-false flags.
        playlistAdapter.resetSelection();
        playlistAdapter.notifyDataSetChanged();
    }

    private void showNewPlaylistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_new_playlist_title);

        final EditText input = new EditText(SongToPlaylistActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.add_new_playlist_hint);
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open with the dialog. Both buttons hide it, and the dismiss
        // listener also calls MusicUtils.setKeyboardVisible with false.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        builder.setView(input);
        builder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String playlistName = input.getText().toString();
                if (playlistName.isEmpty()) {
                    Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // special for Favorites playlist
                    if (playlistName.equals("Favorites")) {
                        playlistName = playlistName.toLowerCase();
                    }
                    if (hasPlaylistNamed(playlistName)) {
                        Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        // Inserting and then refreshing rebuilds the list, which also clears any
                        // selections the user had made.
                        PlaylistStore.getInstance(SongToPlaylistActivity.this).insertPlaylist(playlistName);
                        refreshPlaylists();
                    }
                }
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                MusicUtils.setKeyboardVisible(SongToPlaylistActivity.this, false);
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        PlaylistHostFragment.requestRefresh();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null, so saved state is not handed to the superclass.
        super.onCreate(null);
        setContentView(R.layout.activity_song_to_playlist);

        setupToolbar();

        TextView tvSelected = (TextView) findViewById(R.id.tv_song_to_pl_selected);
        tvSelected.setSelected(true);

        // create playlists
        Intent intent = getIntent();
        if (intent != null) {
            // The deserialized Song is a separate object, so the loop below looks in the list from
            // Analytics slot 0 for a track whose title, artist and path all equal it.
            Song selectedSong = (Song) intent.getSerializableExtra("SELECTED_SONG");
            List<Song> allTracks = (List<Song>) Analytics.getInstance().get(0);

            // The loop does not stop at a match, so if several tracks match, the last one wins.
            for (int i = 0; i < allTracks.size(); i++) {
                Song track = allTracks.get(i);
                if (!selectedSong.getTitle().equals(track.getTitle())) continue;
                if (!selectedSong.getArtist().equals(track.getArtist())) continue;
                if (selectedSong.getPath().equals(track.getPath())) {
                    song = track;
                }
            }
        }
        tvSelected.setText(song.getTitle());

        playlists = new ArrayList<>();
        ListView lvPlaylists = (ListView) findViewById(R.id.lv_song_to_pl_data);
        playlistAdapter = new SongToPlaylistAdapter(SongToPlaylistActivity.this, playlists);
        lvPlaylists.setAdapter(playlistAdapter);

        noPlaylistIcon = (ImageView) findViewById(R.id.iv_song_to_pl_no_pl);
        noPlaylistText = (TextView) findViewById(R.id.tv_song_to_pl_no_pl);

        // new playlist
        Button btnAddNewPl = (Button) findViewById(R.id.btn_song_to_pl_add_playlist);
        btnAddNewPl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                showNewPlaylistDialog();
            }
        });

        // refresh playlists
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refreshPlaylists();
            }
        });

        // item onClick
        lvPlaylists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int index, long id) {
                // Flips the flag and the adapter's check together so that save reads the same
                // state the user sees.
                if (selectedFlags[index]) {
                    selectedFlags[index] = false;
                    playlistAdapter.setChecked(index, false);
                } else {
                    selectedFlags[index] = true;
                    playlistAdapter.setChecked(index, true);
                }
                playlistAdapter.notifyDataSetChanged();
            }
        });
    }
}
