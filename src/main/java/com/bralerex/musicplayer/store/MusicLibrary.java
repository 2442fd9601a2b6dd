/*
 * Builds song lists from values held in the Analytics singleton and in PlaylistStore, and updates
 * playlists after a song changes. Analytics slot 0 holds the list searched by album and artist.
 * Slot 1 holds an Integer tab number, slot 2 the current PlaybackSelection, and slot 3 the list
 * returned on tab 0.
 */
package com.bralerex.musicplayer.store;

import android.content.Context;

import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.model.Folder;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.List;

public class MusicLibrary {

    public MusicLibrary() {

    }

    /**
     * Returns the songs for the tab stored in slot 1. Source is compared to the album on tab 1
     * and to the artist on tab 2, and is passed to getTracks on tabs 3 and 4. An unknown tab or
     * any exception yields an empty list.
     */
    public static List<Song> loadSongs(Context context, String source) {

        List<Song> songs = new ArrayList<>();
        try {
            // The slot value is cast and unboxed, so a missing or non-Integer value throws and is
            // caught below.
            int selectedTab = (Integer) Analytics.getInstance().get(1);

            if(selectedTab == 0 ) {
                songs = (List<Song>) Analytics.getInstance().get(3);
            } else if(selectedTab == 1) {
                songs = songsByAlbum(source);
            } else if(selectedTab == 2) {
                songs = songsByArtist(source);
            } else if(selectedTab == 3) {
                songs = PlaylistStore.getInstance(context).getTracks(source);
            } else if(selectedTab == 4) {
                songs = PlaylistStore.getInstance(context).getTracks(source);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return songs;
    }

    /**
     * Compares each song's artist with exact, case-sensitive equals. Returns a new list in slot
     * 0's order, empty when nothing matches.
     */
    public static List<Song> songsByArtist(String artistName) {
        List<Song> tracks = new ArrayList<>();
        List<Song> library = (List<Song>) Analytics.getInstance().get(0);
        for (Song song : library) {
            String artist = song.getArtist();
            if (artist.equals(artistName)) tracks.add(song);
        }
        return tracks;
    }

    /**
     * On the playlist tab (4), a row is current only if the slot 1 tab is also 4 and title,
     * artist, path and source all match. On any other tab, title and artist alone decide. For
     * example, two copies of one song at different paths both count as current on the Songs tab.
     */
    public static boolean isCurrentSong(String title, String artist, String path, String source, int selectedTab) {

        PlaybackSelection selection = (PlaybackSelection) Analytics.getInstance().get(2);
        int playingTab = (Integer) Analytics.getInstance().get(1);

        if(selectedTab == 4) {//Playlist
            if(playingTab != 4) {
                return false;
            }
            if (!title.equals(selection.getTitle())
                    || !artist.equals(selection.getArtist())
                    || !path.equals(selection.getPath())
                    || !source.equals(selection.getSource())) return false;

        } else {
            if (!title.equals(selection.getTitle())
                    || !artist.equals(selection.getArtist())) return false;
        }


        return true;
    }

    /**
     * Works like songsByArtist but compares each song's album.
     */
    public static List<Song> songsByAlbum(String albumName) {
        List<Song> tracks = new ArrayList<>();
        List<Song> library = (List<Song>) Analytics.getInstance().get(0);
        for (Song song : library) {
            String album = song.getAlbum();
            if (album.equals(albumName)) tracks.add(song);
        }
        return tracks;
    }

    /**
     * Matches by title and path, across every playlist, so another song with the same title stays.
     * deleteTrack runs once per matching entry.
     */
    public static void removeFromPlaylists(Context context, String title, String path) {
        List<Folder> playlists = PlaylistStore.getInstance(context).getAllPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
            Folder playlist = playlists.get(i);
            List<Song> trackList = PlaylistStore.getInstance(context).getTracks(playlist.getName());
            for (int j = 0; j < trackList.size(); j++) {
                Song track = trackList.get(j);
                if(track.getTitle().equals(title) && track.getPath().equals(path)) {
                    PlaylistStore.getInstance(context).deleteTrack(title, playlist.getName());
                }
            }
        }
    }

    /**
     * title and artist are the track's old values, and song holds the new title and path. Matching
     * uses title and artist, not path. For example, after renameSong turns "Intro" into "Outro",
     * pass "Intro" and the renamed song.
     */
    public static void updateTrackInPlaylists(Context context, String title, String artist, Song song) {
        List<Folder> playlists = PlaylistStore.getInstance(context).getAllPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
            Folder playlist = playlists.get(i);
            List<Song> trackList = PlaylistStore.getInstance(context).getTracks(playlist.getName());
            for (int j = 0; j < trackList.size(); j++) {
                Song track = trackList.get(j);
                if(track.getTitle().equals(title) && track.getArtist().equals(artist)) {
                    PlaylistStore.getInstance(context).updateTrack(title, artist, song.getTitle(), song.getPath(), playlist.getName());
                }
            }
        }
    }

    /**
     * Removes by index only the first entry whose title, artist and path all equal the given
     * song's, so any later duplicates stay.
     */
    public static void removeMatchingSong(Song song, List<Song> tracks) {

        int index = -1;
        for (int i = 0; i < tracks.size(); ++i) {
            Song s = tracks.get(i);
            if (song.getTitle().equals(s.getTitle())
                    && song.getArtist().equals(s.getArtist())
                    && song.getPath().equals(s.getPath())) {
                index = i;
                break;
            }
        }
        tracks.remove(index);
    }
}
