/*
 * Lists every artist in the song library with album art, and opens an artist's detail view when
 * one is tapped. loadArtists, always posted to the main looper, builds the entries from the
 * library song list held by Analytics, inserts ad items and notifies the adapter; with no artists
 * it shows the empty-state image, text and ad container instead. Tapping a non-ad row replaces
 * this fragment with an ArtistDetailFragment in the shared container and adds that swap to the
 * back stack, so the detail view's pop brings the list back.
 */
package com.bralerex.musicplayer.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.activities.SettingsActivity;
import com.bralerex.musicplayer.adapter.ArtistAdapter;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.model.UriEntry;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.utils.DividerItemDecoration;
import com.bralerex.musicplayer.utils.ItemClickSupport;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ArtistPreviewFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    private List<Object> artists;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView emptyImage;
    private TextView emptyText;
    /**
     * Ad container of the empty state, visible only when no artist is found.
     */
    private ViewGroup adsContainer;

    /**
     * Ads are loaded into the empty-state container, which loadArtists makes visible only when the
     * list has no artists.
     */
    public void refreshAdapter() {
        MusicUtils.loadAds(adsContainer);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();

        artists = new ArrayList<>();
        adapter = new ArtistAdapter(getActivity(), artists);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_artist);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);

        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_artist_no_artist);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_artist_no_artist);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_artist);

        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View view) {

                // Positions count ad rows too; only rows of view type 0 hold UriEntry objects and
                // open a detail view.
                if (MusicUtils.getViewType(artists, position) == 0) {
                    openArtistDetail(position);
                }

            }
        });


        // Posted so the load runs after onViewCreated returns, because loadArtists uses
        // swipeRefresh, which is assigned below.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadArtists();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_artist);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);


        ImageButton settingsButton = (ImageButton) toolbar.findViewById(R.id.ib_artist_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });
    }

    private void openArtistDetail(int index) {
        ArtistDetailFragment artistDetailFragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        // ArtistDetailFragment reads this name back to query its songs and to set its title.
        args.putString("SELECTED_ARTIST_TITLE", ((UriEntry)artists.get(index)).getName());
        artistDetailFragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_artist_container,
                artistDetailFragment, "FRAG_ARTIST_DETAIL");
        // The back stack entry is what the detail fragment's popBackStack undoes; without it the
        // list would not come back.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void reload() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadArtists();
            }
        });
    }

    private void loadArtists() {
        List<UriEntry> artistUriList = buildArtistList();
        if (artistUriList.size() > 0) {
            artists.clear();
            artists.addAll(artistUriList);
            MusicUtils.insertAdItems(artists);
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        } else {
            // Emptied so no stale artists remain behind the empty-state views.
            artists.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        // Stops the refresh spinner in both branches.
        swipeRefresh.setRefreshing(false);
    }

    // one entry per artist, with the album art of its first song, sorted by name
    private List<UriEntry> buildArtistList() {
        List<UriEntry> uriList = new ArrayList<>();
        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        // The library song list is stored under key 0 in Analytics; a null or empty list gives an
        // empty result, which loadArtists turns into the empty state.
        List<Song> songFiles = (List<Song>) Analytics.getInstance().get(0);
        if (songFiles != null && songFiles.size() > 0) {
            for (Song song : songFiles) {
                UriEntry entry = new UriEntry(
                        song.getAlbumId(),
                        song.getArtist()
                );
                // Only the first song seen for an artist yields an entry, so its album id picks
                // the art: songs (A, album 5), (B, album 7), (A, album 9) give A with albumart/5
                // and B with albumart/7.
                if (!containsArtist(uriList, song.getArtist())) {
                    entry.setUri(ContentUris.withAppendedId(albumArtUri, entry.getId()));
                    uriList.add(entry);
                }
            }
            Collections.sort(uriList, new Comparator<UriEntry>() {
                @Override
                public int compare(final UriEntry object1, final UriEntry object2) {
                    // String.compareTo is case-sensitive, so for example "Zed" sorts before
                    // "abba", as upper-case letters have lower char values.
                    return object1.getName().compareTo(object2.getName());
                }
            });
        }
        return uriList;
    }

    /**
     * Linear scan with an exact, case-sensitive match on the entry name.
     */
    private boolean containsArtist(List<UriEntry> uriList, String artist) {
        Iterator<UriEntry> it = uriList.iterator();
        while (it.hasNext()) {
            if (artist.equals(it.next().getName())) {
                return true;
            }
        }
        return false;
    }
}
