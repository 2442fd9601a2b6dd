/*
 * Shows the user's playlists, other than favorites, in a swipe-to-refresh list, lets the user
 * create a new one by name through a dialog, and opens a detail fragment when a playlist row is
 * tapped. onViewCreated wires the toolbar, the RecyclerView and its adapter over the shared items
 * list, then posts loadPlaylists to the main looper; swipe-refresh and reloadPlaylists post it
 * again. loadPlaylists rebuilds items from PlaylistStore, fills each playlist's cover from its
 * tracks, mixes in ad entries through MusicUtils and toggles the empty-state views. items holds
 * Folder objects alongside those other entries, so code reading it checks the view type or catches
 * the failed cast.
 */
package com.bralerex.musicplayer.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.activities.SettingsActivity;
import com.bralerex.musicplayer.adapter.PlaylistAdapter;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.Folder;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.DividerItemDecoration;
import com.bralerex.musicplayer.utils.ItemClickSupport;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment {

    private SwipeRefreshLayout refreshLayout;
    private PlaylistAdapter adapter;
    /**
     * Backing list shared with the adapter, holding Folder playlists interleaved with whatever
     * MusicUtils.insertAdItems adds. It is created only in onViewCreated; loadPlaylists clears and
     * refills it in place, so the adapter keeps the same reference.
     */
    private List<Object> items;
    private RecyclerView recyclerView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private ViewGroup emptyContainer;

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs emptyContainer and adapter, so it can only be called after onViewCreated has run.
     */
    public void refreshAds() {
        MusicUtils.loadAds(emptyContainer);
        adapter.notifyDataSetChanged();
    }

    /**
     * Installs the playlist toolbar as the activity's action bar with its title hidden, then wires
     * the add and settings buttons found inside that toolbar. getActivity() is cast to
     * AppCompatActivity, so the host must be one.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_playlist);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton addPlaylistButton = (ImageButton) toolbar.findViewById(R.id.ib_playlist_add_new_playlist);
        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AppConstants.fadeAnimation);
                showNewPlaylistDialog();
            }
        });

        ImageButton settingsButton = (ImageButton) toolbar.findViewById(R.id.ib_playlist_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),SettingsActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Reloads from PlaylistStore and rebuilds items in place. With three playlists, items gets the
     * three Folders plus any ad entries MusicUtils inserts, and all empty-state views are hidden;
     * with none, items is left empty and those views are shown. The swipe spinner is ended in both
     * cases.
     */
    private void loadPlaylists() {
        PlaylistStore store = PlaylistStore.getInstance(getActivity());
        List<Folder> playlists = store.getPlaylistsExceptFavorites();

        // Covers are set on the Folder objects before they enter items, so the adapter sees them
        // on the notify below.
        loadPlaylistArt(playlists);

        if (playlists.size()>0) {
            items.clear();
            items.addAll(playlists);
            MusicUtils.insertAdItems(items);

            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            items.clear();
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();

        refreshLayout.setRefreshing(false);
    }

    /**
     * For each playlist, looks up its tracks by name and copies the picture and bitmap of the
     * first track whose getPicture is non-null; a playlist with no such track keeps whatever cover
     * it already had.
     */
    private void loadPlaylistArt(List<Folder> playlists) {

        for (int i=0;i<playlists.size();i++) {
            Folder playlist = playlists.get(i);
            PlaylistStore store = PlaylistStore.getInstance(getActivity());
            List<Song> songs = store.getTracks(playlist.getName());

            // Use the art of the first track that has any
            for (Song song : songs) {
                byte[] art = song.getPicture();
                if (art != null) {
                    playlist.setCover(art);
                    playlist.setThumbnail(song.getBitmap());
                    break;
                }
            }
        }
    }

    /**
     * Asks for a name and creates the playlist. Empty names and names already present in items are
     * rejected with a centred toast; on success the list is reloaded at once rather than posted.
     */
    private void showNewPlaylistDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.add_new_playlist_title);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.add_new_playlist_hint);
        input.setSingleLine();
        input.setPadding(50, 20, 20 ,20);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(2, 1);

        alertDialogBuilder.setView(input);
        alertDialogBuilder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String playlistName = input.getText().toString();
                if (playlistName.isEmpty()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Only the exact string "Favorites" is changed, to "favorites", before the
                    // duplicate check; other casings pass through unchanged.
                    if (playlistName.equals("Favorites")) {
                        playlistName = playlistName.toLowerCase();
                    }

                    // The check is case-sensitive and runs against items, which is built from
                    // getPlaylistsExceptFavorites.
                    if (playlistExists(playlistName)) {
                        Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        PlaylistStore db = PlaylistStore.getInstance(getActivity());
                        db.insertPlaylist(playlistName);
                        loadPlaylists();

                        Toast.makeText(getActivity(), R.string.msg_playlist_create_ok, Toast.LENGTH_SHORT).show();
                    }
                }
                // The keyboard is hidden on every outcome, including after a rejected name.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MusicUtils.setKeyboardVisible(getActivity(), false);
            }
        });
        alertDialogBuilder.show();
    }

    private void openPlaylistDetail(int position) {
        PlaylistDetailFragment playlistDetailFragment = new PlaylistDetailFragment();
        Bundle bundle = new Bundle();
        // The detail fragment gets the playlist by title. The position is valid because this is
        // called only after getViewType returned 0.
        bundle.putString("SELECTED_PLAYLIST_TITLE", ((Folder) items.get(position)).getName());
        playlistDetailFragment.setArguments(bundle);

        // Replacing the content of fragment_playlist_container and adding to the back stack means
        // Back returns to this list.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_playlist_container, playlistDetailFragment,
                                                                        "FRAG_PLAYLIST_DETAIL");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Linear scan by exact name. Entries that are not Folder throw ClassCastException, which the
     * empty catch swallows, so ad entries are skipped instead of ending the loop.
     */
    private boolean playlistExists(String name) {
        boolean result = false;
        for (int i=0;i<items.size();i++) {
            try {
                String playlistName = ((Folder) items.get(i)).getName();
                if (name.equals(playlistName)) {
                    result = true;
                    break;
                }
            } catch (Exception ex) {

            }
        }
        return result;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.frag_playlist_preview, container, false);
    }

    /**
     * Handler() binds to the calling thread's looper, so the reload runs after the current
     * message, such as the refresh callback, has returned.
     */
    public void reloadPlaylists() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        });
    }

    /**
     * Views are looked up through getActivity(), not the view passed in, so the inflated layout
     * must already be attached to the activity. items and adapter are created before the click
     * listener and the posted load that read them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar();

        items = new ArrayList<>();
        adapter = new PlaylistAdapter(getActivity(), this, items);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_playlist);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        emptyIcon = (ImageView) getActivity().findViewById(R.id.iv_playlist_no_playlist);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_playlist_no_playlist);
        emptyContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_playlist);

        ItemClickSupport.attachTo(recyclerView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView parent, int position, View v) {
                        // Any other getViewType result leaves the tap unhandled.
                        if (MusicUtils.getViewType(items, position) == 0) {
                            openPlaylistDetail(position);
                        }
                    }
                });

        // Deferred like reloadPlaylists; refreshLayout is assigned further down, but the posted
        // load only runs after this method returns, so loadPlaylists finds it set.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_playlist);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPlaylists();
            }
        });
    }
}
