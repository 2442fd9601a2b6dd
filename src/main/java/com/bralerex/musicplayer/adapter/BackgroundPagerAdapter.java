/*
 * Pages through a fixed set of nine background images, one per page. instantiateItem inflates a
 * page, attaches it to the container and returns the page view itself as the key. isViewFromObject
 * compares that key by identity, and destroyItem later detaches it.
 */
package com.bralerex.musicplayer.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralerex.musicplayer.R;

public class BackgroundPagerAdapter extends PagerAdapter{

	/**
	 * Page order. The position indexes this array directly, so getCount returns its length.
	 */
	public static final int[] BACKGROUNDS = {R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4, R.drawable.bg5,
												R.drawable.bg6, R.drawable.bg7, R.drawable.bg8, R.drawable.bg9};
	Context context;
    LayoutInflater inflater;
    public BackgroundPagerAdapter(Context context){
        this.context = context;
        // The inflater is fetched once from the context and reused for every page.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    // creates the page for the given position
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.item_background, container,
                false);
        ImageView imgBackground = (ImageView) itemView.findViewById(R.id.iv_background);
        imgBackground.setImageResource(BACKGROUNDS[position]);
        (container).addView(itemView);
        // The returned view is the page key. destroyItem casts it to RelativeLayout, so the root
        // of item_background must be one.
        return itemView;
    }
    
    // removes the page for the given position
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        (container).removeView((RelativeLayout) object);
    }

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	// number of pages
	@Override
	public int getCount() {
		return BACKGROUNDS.length;
	}
}
