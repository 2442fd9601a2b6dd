/*
 * Shows the songs of one artist, whose name comes in the fragment arguments under
 * "SELECTED_ARTIST_TITLE", in a list that also holds ad rows. onViewCreated sets up the toolbar,
 * the list and swipe-to-refresh, then posts loadSongs, which refills the shared songs list from
 * MusicLibrary and notifies the adapter; reload posts the same load again. Tapping a song either
 * opens the player, when that song is already the recorded selection from this list, or hands it
 * to MainActivity. The back key, the toolbar back button and an artist with no songs all pop the
 * whole back stack.
 */
package com.bralerex.musicplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.adapter.SongAdapter;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.MusicLibrary;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.DividerItemDecoration;
import com.bralerex.musicplayer.utils.ItemClickSupport;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.List;

public class ArtistDetailFragment extends Fragment {

    private String artistName;
    private RecyclerView recyclerView;
    private SongAdapter adapter;
    /**
     * Holds Song objects plus the ad items added by MusicUtils.insertAdItems, so an entry is cast
     * to Song only after getViewType returns 0 for it.
     */
    private List<Object> songs;
    private SwipeRefreshLayout swipeRefresh;

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root must be focusable in touch mode and hold focus, or key events never reach the
        // OnKeyListener set below and the back key is not handled here.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // go back to the artist list
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
                return false;
            }
        });
        Bundle args = getArguments();
        if (args != null) {
            artistName = args.getString("SELECTED_ARTIST_TITLE");
        }

        setupToolbar();


        songs = new ArrayList<>();
        // loadSongs refills this same list object in place and then notifies the adapter.
        adapter = new SongAdapter(getActivity(), songs, 2);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_artist_detail);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View view) {
                // The position indexes the mixed list of songs and ads, so it goes straight to
                // playSong; rows whose view type is not 0 are ignored.
                if (MusicUtils.getViewType(songs, position) == 0) {
                    playSong(position);
                }
            }
        });


        // The first load is posted so it runs after onViewCreated returns: loadSongs uses
        // swipeRefresh, which is only assigned below.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });


        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist_detail);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_artist_detail);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView titleTextView = (TextView) toolbar.findViewById(R.id.tv_artist_detail_title);
        titleTextView.setText(artistName);

        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.ib_artist_detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, undoing
                // the transaction that put this fragment in place of the artist list.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    /**
     * Called by ArtistFragment.refreshChildren and by swipe-to-refresh; the load runs on a later
     * turn of the main looper, not inline.
     */
    public void reload() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });
    }

    private void loadSongs() {
        List<Song> songFiles = MusicLibrary.songsByArtist(artistName);
        // When getFragmentManager() returns null, an empty result falls through to the else branch
        // and only clears the list.
        if (songFiles.size() == 0 && getFragmentManager() != null) {
            // no songs left for this artist, leave the detail view
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // The list is refilled in place and ad items are then inserted, so positions in it
            // count ad rows too.
            songs.clear();
            songs.addAll(songFiles);
            MusicUtils.insertAdItems(songs);
            adapter.notifyDataSetChanged();
            // Stops the swipe spinner; the pop branch leaves it untouched.
            swipeRefresh.setRefreshing(false);
        }
    }

    private void playSong(int index) {
        MainActivity activity = (MainActivity) getActivity();

        // The click handler calls this only for rows of view type 0, so the entry at index is a
        // Song.
        Song selectedSong = (Song) songs.get(index);
        // Analytics holds the last selection under key 2 and the code of the list it was played
        // from under key 1; this list uses code 2.
        PlaybackSelection selection = (PlaybackSelection) Analytics.getInstance().get(2);

        int lastSource = (int) Analytics.getInstance().get(1);
        // Example: song X was last started from this artist list (stored 2) and is tapped again
        // with the same title, artist and path, so the player screen opens and playback is not
        // restarted; if X was last played from favorites (stored 3), it is started anew.
        if (lastSource == 2
                && selectedSong.getTitle().equals(selection.getTitle())
                && selectedSong.getArtist().equals(selection.getArtist())
                && selectedSong.getPath().equals(selection.getPath())) {
            // the selected song is already playing from this list
            startActivity(new Intent(activity, PlayerActivity.class));
            MusicUtils.setKeyboardVisible(activity, false);
        } else {
            // Stores 2 as the last source before MainActivity starts the song with artistName as
            // the list name.
            Analytics.getInstance().put(1, 2);
            activity.playSong((Song) songs.get(index), artistName, 2);
        }
    }
}
