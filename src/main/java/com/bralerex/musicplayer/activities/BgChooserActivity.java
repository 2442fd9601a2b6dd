/*
 * Shows the selectable backgrounds in a swipeable pager with previous and next arrows, and returns
 * the chosen one to the caller. The page-change listener keeps the arrows in step with the current
 * page, and each arrow moves the pager by one page. The set button reads the entry of
 * BackgroundPagerAdapter.BACKGROUNDS at the current page and returns it under the
 * SELECTED_WALLPAPER extra with result code 2. It also saves the same value in private preferences
 * and closes the activity.
 */
package com.bralerex.musicplayer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.bralerex.musicplayer.R;
import com.bralerex.musicplayer.adapter.BackgroundPagerAdapter;
import com.bralerex.musicplayer.utils.AppConstants;

public class BgChooserActivity extends AppCompatActivity {
    ViewPager viewPager;
    BackgroundPagerAdapter adapter;
    ImageButton prevButton;
    ImageButton nextButton;
    Button setButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_bgchooser);
        viewPager = (ViewPager) findViewById(R.id.vp_bg_chooser);
        prevButton = (ImageButton) findViewById(R.id.iv_pre_bg);
        nextButton = (ImageButton) findViewById(R.id.iv_next_bg);
        setButton = (Button) findViewById(R.id.btn_set_bg);
        // The pager starts on page 0, and onPageSelected is not called for that first page, so the
        // previous arrow has to be hidden here up front.
        prevButton.setVisibility(View.GONE);
        adapter = new BackgroundPagerAdapter(BgChooserActivity.this);
        // Of the three callbacks only onPageSelected(int) has a body.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Hide the arrow that would move past the first or last background.
                switch (position) {
                    case 0:
                        prevButton.setVisibility(View.GONE);
                        break;
                    // Page 8 is treated as the last page and only its arrow is hidden; any step
                    // off an edge lands in the default case, e.g. going from 8 to 7 shows both
                    // arrows again.
                    case 8:
                        nextButton.setVisibility(View.GONE);
                        break;
                    default:
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        viewPager.setAdapter(adapter);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AppConstants.fadeAnimation);
                // Steps back one page with smooth scrolling; the selection callback then updates
                // which arrows are visible.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AppConstants.fadeAnimation);
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AppConstants.fadeAnimation);
                Intent data = new Intent();
                // The extra and the WALLPAPER_INDEX preference both hold the BACKGROUNDS element
                // at the current page, not the page position itself.
                data.putExtra("SELECTED_WALLPAPER",
                        BackgroundPagerAdapter.BACKGROUNDS[viewPager.getCurrentItem()]);
                setResult(2, data);
                SharedPreferences.Editor editor =
                        getSharedPreferences("com.bralerex.musicplayer.WALLPAPER_PREF", MODE_PRIVATE).edit();
                editor.putInt("WALLPAPER_INDEX", BackgroundPagerAdapter.BACKGROUNDS[viewPager.getCurrentItem()]);
                // apply() writes the preference asynchronously, so the finish() right after it
                // does not wait for the write to reach disk.
                editor.apply();
                finish();
            }
        });
    }
}
