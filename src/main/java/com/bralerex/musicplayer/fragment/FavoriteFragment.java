/*
 * Shows the songs of the "Favorites" playlist from PlaylistStore, with ad items mixed in, and
 * plays a tapped song. loadSongs, always posted to the main looper, first deletes favorites that
 * no longer appear in the library song list held by Analytics, then refills the shared songs list
 * or shows the empty-state views. Other code can call the static requestRefresh, and the next
 * onResume of an instance runs the reload. Swipe-to-refresh and reload() post the same load
 * directly.
 */
package com.bralerex.musicplayer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.musicplayer.MainActivity;
import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.activities.PlaylistAddSongActivity;
import com.bralerex.musicplayer.activities.SettingsActivity;
import com.bralerex.musicplayer.adapter.PlaylistDetailAdapter;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.DividerItemDecoration;
import com.bralerex.musicplayer.utils.ItemClickSupport;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends Fragment {

    private int pageNo;
    /**
     * Static, so a request made from anywhere is shared by all instances and consumed by the first
     * one whose onResume() runs.
     */
    private static boolean needsRefresh = false;

    private RecyclerView recyclerView;
    private PlaylistDetailAdapter adapter;
    private List<Object> songs;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView emptyImage;
    private TextView emptyText;
    /**
     * Ad container of the empty state, visible only when there are no favorites.
     */
    private ViewGroup adsContainer;

    public static FavoriteFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", page);
        FavoriteFragment fragment = new FavoriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only sets the flag; the reload waits until onResume() next runs.
     */
    public static void requestRefresh() {
        needsRefresh = true;
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike refreshAdapter, this also loads ads into the empty-state container.
     */
    public void refreshAds() {
        MusicUtils.loadAds(adsContainer);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_favorite, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();

        songs = new ArrayList<>();
        // The adapter gets this fragment and the playlist name "Favorites" along with the list it
        // shows.
        adapter = new PlaylistDetailAdapter(getActivity(), this, songs, "Favorites");
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_favorite);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);

        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_favorite_no_song);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_favorite_no_song);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_favorite);

        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View view) {
                // Positions count ad rows too, so only rows of view type 0, which hold Song
                // objects, start playback.
                if (MusicUtils.getViewType(songs, position) == 0) {
                    playSong(position);
                }
            }
        });


        // Posted so the load runs after onViewCreated returns, because loadSongs uses
        // swipeRefresh, which is assigned below.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });


        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_favorite);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_favorite);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton addButton = (ImageButton) toolbar.findViewById(R.id.ib_favorite_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                Intent intent = new Intent(getActivity(), PlaylistAddSongActivity.class);
                // Tells the add screen which playlist to fill and that it is adding to favorites;
                // added songs appear here on the next reload.
                intent.putExtra("SELECTED_PLAYLIST_TITLE", "Favorites");
                intent.putExtra("IS_ADDING_TO_FAVORITE", true);
                startActivity(intent);
            }
        });

        ImageButton settingsButton = (ImageButton) toolbar.findViewById(R.id.ib_favorite_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });
    }

    public void reload() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });
    }

    private void loadSongs() {
        List<Song> songFiles = fetchFavorites();
        if (songFiles.size() > 0) {
            // Refilled in place, then ad items are inserted, so positions in this list count ad
            // rows.
            songs.clear();
            songs.addAll(songFiles);
            MusicUtils.insertAdItems(songs);
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        } else {
            // Emptied so no stale songs remain behind the empty-state views.
            songs.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        // Stops the refresh spinner in both branches.
        swipeRefresh.setRefreshing(false);
    }

    // drops favorites whose song no longer exists in the library
    private List<Song> fetchFavorites() {
        // Each stored favorite is checked against the full library list under Analytics key 0, and
        // any that matches no library song is deleted from the store by its title.
        List<Song> songList = PlaylistStore.getInstance(getActivity()).getTracks("Favorites");
        if (songList.size() > 0) {
            boolean isUpdateNeeded = false;
            List<Song> allSongFileList = (List<Song>) Analytics.getInstance().get(0);
            for (int i = 0; i < songList.size(); i++) {
                Song favorite = songList.get(i);
                if (!containsSong(favorite, allSongFileList)) {
                    isUpdateNeeded = true;
                    PlaylistStore.getInstance(getActivity()).deleteTrack(favorite.getTitle(), "Favorites");
                }
            }
            // The store is read again only if something was deleted: five favorites with one
            // missing from the library give one deleteTrack call and one fresh read.
            if (isUpdateNeeded) {
                songList = PlaylistStore.getInstance(getActivity()).getTracks("Favorites");
            }
        }
        return songList;
    }

    /**
     * Title, artist and path must all be equal for a match; the scan stops at the first one.
     */
    private boolean containsSong(Song targetSong, List<Song> allSongFileList) {
        boolean exists = false;
        for (int i = 0; i < allSongFileList.size(); i ++) {
            Song currentSongFile = allSongFileList.get(i);
            if (targetSong.getTitle().equals(currentSongFile.getTitle())
                    && targetSong.getArtist().equals(currentSongFile.getArtist())
                    && targetSong.getPath().equals(currentSongFile.getPath())) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private void playSong(int index) {
        MainActivity activity = (MainActivity) getActivity();

        Song selectedSong = (Song) songs.get(index);
        PlaybackSelection selection = (PlaybackSelection) Analytics.getInstance().get(2);

        // Code 3 marks playback started from favorites; if the tapped song is also the selection
        // recorded under key 2, the player screen opens and playback is not restarted.
        int lastSource = (int) Analytics.getInstance().get(1);
        if (lastSource == 3
                && selectedSong.getTitle().equals(selection.getTitle())
                && selectedSong.getArtist().equals(selection.getArtist())
                && selectedSong.getPath().equals(selection.getPath())) {
            // the selected song is already playing from this list
            startActivity(new Intent(activity, PlayerActivity.class));
            MusicUtils.setKeyboardVisible(activity, false);
        } else {
            // Stores 3 as the last source before MainActivity starts the song with "Favorites" as
            // the list name.
            Analytics.getInstance().put(1, 3);
            activity.playSong((Song) songs.get(index), "Favorites", 3);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload() only posts the load and the flag is cleared at once, so one request gives one
        // reload even if onResume runs again before the load.
        if (needsRefresh) {
            reload();
            needsRefresh = false;
        }
    }
}
