/*
 * Hosts the artist tab: on start it adds the artist list into fragment_artist_container once, and
 * the list later swaps itself for an artist detail fragment in that same container. The refresh
 * methods find those two children by tag in the same FragmentManager and forward a reload or an
 * adapter refresh to whichever one is present.
 */
package com.bralerex.musicplayer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralerex.musicplayer.R;

public class ArtistFragment extends Fragment {

    private int pageNo;

    public static ArtistFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", page);
        ArtistFragment fragment = new ArtistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void refreshDetailFragment() {
        // instanceof is false for null, so a missing detail fragment is skipped.
        Fragment tmpFragmentArtistDetail = getFragmentManager().findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (tmpFragmentArtistDetail instanceof ArtistDetailFragment) {
            ((ArtistDetailFragment) tmpFragmentArtistDetail).refreshAdapter();
        }
    }

    public void refreshPreviewFragment() {
        Fragment tmpFragmentArtistPreview = getFragmentManager().findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (tmpFragmentArtistPreview != null && tmpFragmentArtistPreview instanceof ArtistPreviewFragment) {
            ((ArtistPreviewFragment) tmpFragmentArtistPreview).refreshAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist, container, false);
    }

    public void refreshChildren() {
        // Both children are looked up in the FragmentManager this fragment belongs to, the same
        // one ArtistPreviewFragment and this class use when adding them, not in a child manager.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment tmpFragmentArtistPreview = fragmentManager.findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (tmpFragmentArtistPreview != null && tmpFragmentArtistPreview instanceof ArtistPreviewFragment)
            ((ArtistPreviewFragment) tmpFragmentArtistPreview).reload();
        Fragment tmpFragmentArtistDetail = fragmentManager.findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (tmpFragmentArtistDetail != null && tmpFragmentArtistDetail instanceof ArtistDetailFragment)
            ((ArtistDetailFragment) tmpFragmentArtistDetail).reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Without this tag check, every onStart would add another artist list to the container.
        Fragment tmpFragmentArtistPreview = fragmentManager.findFragmentByTag("FRAG_ARTIST_PREVIEW");
        // show the artist list once
        if (tmpFragmentArtistPreview == null) {
            transaction.add(R.id.fragment_artist_container,
                    new ArtistPreviewFragment(), "FRAG_ARTIST_PREVIEW");
            transaction.commit();
        }
    }
}
