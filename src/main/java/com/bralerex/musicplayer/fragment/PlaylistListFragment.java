/*
 * Shows a song queue in a ListView with ad items inserted, and reports a tapped song row to the
 * hosting activity through PlaylistListener, which the activity must implement. setQueue fills the
 * list once and ignores later calls until reload clears the loaded flag and refills from the
 * adapter's songs.
 */
package com.bralerex.musicplayer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.adapter.SongListAdapter;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistListFragment extends Fragment {
	private PlaylistListener listener;
	private SongListAdapter adapter;
	/**
	 * The adapter's own backing list; it is mutated in place and the adapter notified.
	 */
	private List<Object> queue;
	/**
	 * Once true, setQueue ignores every later call until reload clears it.
	 */
	private boolean loaded = false;
	
	/**
	 * Needs onViewCreated to have run, since adapter and queue are created there.
	 */
	public void reload() {
		loaded = false;
		setQueue(adapter.getSongs());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_playing_playlist, container, false);
		return view;
	}
	
	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Casting at creation makes a host that lacks PlaylistListener fail at once, with a
			// message naming it.
			listener = (PlaylistListener)getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement PlaylistListener");
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView songList = (ListView)getActivity().findViewById(R.id.lv_playlist);
		queue = new ArrayList<Object>();
		adapter = new SongListAdapter(getActivity(), queue);
		songList.setAdapter(adapter);
		songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tap is acted on only when getViewType returns 0 for that position.
				if (MusicUtils.getViewType(queue, position) == 0) {
					listener.onSongSelected((Song)queue.get(position));
				}
			}
		});
	}
	
	public void setQueue(List<Song> songs) {
		// A null argument is ignored and does not set loaded, so a later non-null call still fills
		// the list.
		if (!loaded && songs != null) {
			queue.clear();
			queue.addAll(songs);
			// insertAdItems works on this fragment's own copy, not on the list passed in.
			MusicUtils.insertAdItems(queue);
			adapter.notifyDataSetChanged();
			loaded = true;
		}
	}
	
	public interface PlaylistListener {
		public void onSongSelected(Song song);
	}
}
