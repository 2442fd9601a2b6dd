/*
 * Runs the app's main screen: a five-tab pager, a draggable floating button that opens the player,
 * and several ad views. Between onStart and onStop it binds to MusicServiceLocal and listens for
 * two service broadcasts. Each state change updates the button icon and Analytics, then refreshes
 * the visible page. musicService stays null until the connection callback runs, and the methods
 * that read it need it bound. Native ad views are static fields in AppConstants; onCreate must
 * create them before initAds attaches listeners. The exit dialog borrows the shared footer ad
 * view.
 */
package com.bralerex.musicplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.banana.lib.BackgroundInit;
import com.banana.lib.FeedbackPrompt;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.bralerex.musicplayer.activities.PlayerActivity;
import com.bralerex.musicplayer.adapter.MainPagerAdapter;
import com.bralerex.musicplayer.store.Analytics;
import com.bralerex.musicplayer.store.MusicLibrary;
import com.bralerex.musicplayer.fragment.ArtistFragment;
import com.bralerex.musicplayer.fragment.SongFragment;
import com.bralerex.musicplayer.model.PlaybackSelection;
import com.bralerex.musicplayer.model.Song;
import com.bralerex.musicplayer.service.MusicServiceLocal;
import com.bralerex.musicplayer.service.PlayerState;
import com.bralerex.musicplayer.utils.AppConstants;
import com.bralerex.musicplayer.utils.MusicUtils;

import java.util.List;

/**
 * The public methods can be called from outside this class; playSong and playSongFromStart
 * dereference musicService, so they need a bound service.
 */
public class MainActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the receiver and the
     * page listener check it before use.
     */
    private MusicServiceLocal musicService;
    private Intent serviceIntent;
    /**
     * Holds the return value of bindService, so it can be true before the connection callback has
     * delivered musicService.
     */
    private boolean serviceBound = false;
    /**
     * Hidden in onCreate and shown only once a song is current or playSong runs.
     */
    private FloatingActionButton fabPlaying;
    /**
     * One flag per tab, sized 5 to match initTabs; passed whole to refreshDirty.
     */
    private boolean[] tabLoaded;
    /**
     * positionFab adds to the margins with +=, so the default offset must be applied only once per
     * layout, and not over a saved position.
     */
    private boolean fabPositioned = false;
    /**
     * A failed interstitial load is retried while interstitialRetries is below 3.
     */
    private InterstitialAd interstitialAd;
    private int interstitialRetries = 0;
    /**
     * Only incremented in this class, so the banner gets at most five retries per activity
     * instance.
     */
    private int bannerRetries = 0;
    /**
     * Reassigned to the container of each new exit dialog.
     */
    private LinearLayout adsContainer;
    private AdView adView;


    /**
     * Receives the bound service and syncs the floating button with it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            MusicServiceLocal.LocalBinder localBinder = (MusicServiceLocal.LocalBinder) service;
            musicService = localBinder.getService();
            if (musicService != null) {
                serviceBound = true;
                // With no current song the button stays hidden and no state is applied.
                if (musicService.getCurrentSong() != null) {
                    showFabAndSyncState();
                    updatePlaybackInfo(musicService.isPlaying());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            musicService = null;
        }
    };

    /**
     * Both actions are registered in onStart and unregistered in onStop, so this receiver only
     * fires while the activity is started. Until the service is connected it does nothing;
     * onServiceConnected syncs the state then.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive between registration in onStart and the service connection
            // are dropped here.
            if (musicService == null) {
                return;
            }
            if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(intent.getAction())) {
                // applyPlayerState switches on this value, so the broadcast must carry the extra.
                PlayerState pState = (PlayerState) intent.getSerializableExtra("PLAYER_STATE_ALM");
                applyPlayerState(pState);
            }

            // A separate if, not else-if, but one intent has one action, so at most one branch
            // runs.
            if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(intent.getAction())) {
                updatePlaybackInfo(musicService.isPlaying());
            }
        }
    };


    /**
     * Reuses the given tab view, or inflates a new one when it is null. It sets the title and the
     * selected or normal icon and text colour, then attaches the view to the tab. tabCount must be
     * a valid index into the three AppConstants arrays and the tab layout.
     */
    private void updateTabView(View v, int tabCount, boolean isCurrent) {
        ImageView iconImage;
        TextView  textTitle;
        if (v == null) {
            v = getLayoutInflater().inflate(R.layout.title_tab_layout, null);
        }

        iconImage  = (ImageView) v.findViewById(R.id.iv_tab_icon);
        textTitle  = (TextView) v.findViewById(R.id.tv_tab_title);

        textTitle.setText(AppConstants.tabTitles[tabCount]);
        if (isCurrent) {
            iconImage.setImageResource(AppConstants.tabIconsSelected[tabCount]);
            textTitle.setTextColor(ContextCompat.getColor(this, R.color.colorToolbar));
        } else {
            iconImage.setImageResource(AppConstants.tabIcons[tabCount]);
            textTitle.setTextColor(ContextCompat.getColor(this, R.color.colorToolbarInactive));

        }

        // getTabAt returns null for an index outside the tab range.
        tabLayout.getTabAt(tabCount).setCustomView(v);
    }


    /**
     * Only STARTED shows the animated playing icon; every other state shows the inactive icon and
     * reports not playing. For example, PAUSED gives setFabIcon(false) and
     * updatePlaybackInfo(false). Needs a bound service, because updatePlaybackInfo and the ERROR
     * case use musicService.
     */
    private void applyPlayerState(PlayerState pState) {
        switch (pState) {
            case IDLE:
            case INITIALIZED:
                setFabIcon(false);
                updatePlaybackInfo(false);
                break;

            case STARTED:
                setFabIcon(true);
                updatePlaybackInfo(true);
                break;
            case PAUSED:
                setFabIcon(false);
                updatePlaybackInfo(false);
                break;
            case STOPPED:
            case COMPLETED:
                setFabIcon(false);
                updatePlaybackInfo(false);
                    break;
            case RELEASE:
                setFabIcon(false);
                updatePlaybackInfo(false);
                break;
            case ERROR:
                // ERROR is the only state that acts on the service, releasing its player before
                // the UI is updated.
                musicService.releasePlayer();
                setFabIcon(false);
                updatePlaybackInfo(false);
                break;

        }
    }


    /**
     * Adds to the current margins instead of setting them. With no saved position, the bottom
     * margin grows by the smart banner height. With one, the button anchors top-start: a saved
     * (300.4, 800.6) adds 300 to the left margin and 801 - 50 = 751 to the top margin.
     */
    private void positionFab(boolean hasPosition, float fbX, float fbY) {
        CoordinatorLayout.LayoutParams fabParams = (CoordinatorLayout.LayoutParams)fabPlaying.getLayoutParams();
        if (!hasPosition) {
            fabParams.bottomMargin += AdSize.SMART_BANNER.getHeightInPixels(this);
        } else {
            fabParams.gravity = Gravity.TOP | Gravity.START;
            fabParams.topMargin += Math.round(fbY) - 50;
            fabParams.leftMargin += Math.round(fbX);
        }
        fabPlaying.setLayoutParams(fabParams);
    }


    /**
     * Needs a bound service, because musicService is dereferenced without a check. It does nothing
     * while no song is current. Analytics slot 2 gets the song selection and slot 1 the source
     * tab; then the current page is refreshed.
     */
    private void updatePlaybackInfo(boolean isPlaying) {
        if (musicService.getCurrentSong() != null) {
            Song curSong = musicService.getCurrentSong();
                Analytics.getInstance().put(2,
                        PlaybackSelection.obtain(
                                curSong.getTitle(),
                                curSong.getArtist(),
                                curSong.getPath(),
                                musicService.getCurrentSource(), isPlaying));
            Analytics.getInstance().put(1, musicService.getSourceTab());
            // Only the page at the current index is refreshed.
            MainPagerAdapter pagerAdapter = (MainPagerAdapter)viewPager.getAdapter();
            pagerAdapter.refreshPage(viewPager.getCurrentItem());
        }
    }


    /**
     * The playing state loads the raw gif through Glide, which onCreate has already loaded once
     * into a hidden image view. Otherwise a static drawable replaces it.
     */
    private void setFabIcon(boolean isPlaying) {
        if (isPlaying) {
            fabPlaying.setContentDescription("Gif");
            Glide.with(this)
                    .load(R.raw.playing_icon)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .crossFade()
                    .into(fabPlaying);
        }
        else {
            fabPlaying.setImageResource(R.drawable.playing_icon_inactive);
        }
    }

    /**
     * Runs BackgroundInit.run off the main thread. Its exceptions are printed inside the thread,
     * so they never reach the default uncaught handler set in onCreate.
     */
    private void startBackgroundInit() {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        BackgroundInit.run(MainActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the exit confirmation with a "never show again" checkbox and the shared footer ad.
     * Yes finishes the activity; No cancels, which dismisses the dialog.
     */
    private void showExitDialog() {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.msg_exit_app);

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
        CheckBox chkBxNever = (CheckBox) dialogLayout.findViewById(R.id.cb_never_show_again);

        adsContainer = (LinearLayout) dialogLayout.findViewById(R.id.ll_ads_container_exit);
        // A view can have only one parent, and addView throws if the footer ad still has one; the
        // dismiss listener below detaches it so the next dialog can add it.
        adsContainer.addView(AppConstants.nativeAdFooter);

        chkBxNever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle, even if the user then answers No; onBackPressed reads
                // this key.
                SharedPreferences.Editor editor =
                        getSharedPreferences("com.bralerex.musicplayer.EXIT_APP_PREF", MODE_PRIVATE).edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });

        alert.setView(dialogLayout);
        alert.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismiss also follows cancel, so the ad is detached however the dialog closes.
                if (AppConstants.nativeAdFooter.getParent() != null) {
                    ((ViewGroup) AppConstants.nativeAdFooter.getParent()).removeView(AppConstants.nativeAdFooter);
                }
            }
        });

        alert.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        alert.show();
    }

    /**
     * Builds fresh views for all five tabs with tab 0 selected; the count must match tabLoaded and
     * the pager.
     */
    private void initTabs() {
        updateTabView(null, 0, true);
        updateTabView(null, 1, false);
        updateTabView(null, 2, false);
        updateTabView(null, 3, false);
        updateTabView(null, 4, false);
    }


    /**
     * Shows the button if hidden, then applies the service's current state; needs a bound service.
     */
    private void showFabAndSyncState() {
        if (fabPlaying.getVisibility() != View.VISIBLE) {
            fabPlaying.setVisibility(View.VISIBLE);
        }
        applyPlayerState(musicService.getPlayerState());
    }


    /**
     * Requires a bound service. Playlist, song, source and source tab are all set before playCurrent().
     * updatePlaybackInfo runs before playCurrent(), so it reports the state the service had before this
     * call.
     */
    public void playSong(Song s, String source, int sourceTab) {
        fabPlaying.setVisibility(View.VISIBLE);
        // Raises the button above sibling views in its parent.
        fabPlaying.bringToFront();

        // The playlist is reloaded from the library for the given source on every call.
        List<Song> songs = MusicLibrary.loadSongs(this, source);
        musicService.setPlaylist(songs);
        musicService.setCurrentSong(s);
        musicService.setCurrentSource(source);
        musicService.setSourceTab(sourceTab);
        updatePlaybackInfo(musicService.isPlaying());

        musicService.playCurrent();
    }

    /**
     * tabNr must be 0..4, or the array access throws. The whole array, not just this flag, goes to
     * refreshDirty.
     */
    public void setTabLoaded(int tabNr) {
        MainPagerAdapter pagerAdapter = (MainPagerAdapter)viewPager.getAdapter();
        tabLoaded[tabNr] = true;
        pagerAdapter.refreshDirty(tabLoaded);
    }

    public void playSongFromStart(Song curSong, String source, int sourceTab) {
        // Shuffle is switched on before playSong, so it is set when playCurrent runs.
        musicService.setShuffle(true);
        playSong(curSong, source, sourceTab);
    }

    /**
     * Sets every flag except tabNr, which keeps its value; tabNr 1 sets indices 0, 2, 3 and 4. No
     * refresh is triggered here; the flags are passed on at the next page change or setTabLoaded
     * call.
     */
    public void markOtherTabsLoaded(int tabNr) {
        for (int i = 0; i < tabLoaded.length; i++)
            if (i != tabNr)
                tabLoaded[i] = true;
    }

    /**
     * Attaches listeners to the static native ads, so those views must exist first. A loaded ad
     * becomes visible and a failed one is hidden. Header and songs ads also set their flag and
     * refresh the fragments, favorites only sets its flag, and the footer only changes visibility.
     */
    public void initAds() {
        AppConstants.nativeAdFooter.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppConstants.nativeAdFooter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                AppConstants.nativeAdFooter.setVisibility(View.GONE);
            }
        });

        AppConstants.nativeAdHeader.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppConstants.nativeAdHeader.setVisibility(View.VISIBLE);
                AppConstants.headerAdLoaded = true;
                MainActivity.this.refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                AppConstants.nativeAdHeader.setVisibility(View.GONE);
                AppConstants.headerAdLoaded = false;
            }
        });

        AppConstants.nativeAdSongs.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppConstants.nativeAdSongs.setVisibility(View.VISIBLE);
                AppConstants.songsAdLoaded = true;
                MainActivity.this.refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                AppConstants.nativeAdSongs.setVisibility(View.GONE);
                AppConstants.songsAdLoaded = false;
            }
        });

        AppConstants.nativeAdFavorites.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppConstants.nativeAdFavorites.setVisibility(View.VISIBLE);
                AppConstants.favoritesAdLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                AppConstants.nativeAdFavorites.setVisibility(View.GONE);
                AppConstants.favoritesAdLoaded = false;
            }
        });

        // Creates a new banner on each call and replaces the static one; its listener only records
        // whether it loaded.
        AppConstants.bannerAd = MusicUtils.createBannerAd(this);
        AppConstants.bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    AppConstants.bannerAdLoaded = true;
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    AppConstants.bannerAdLoaded = false;
                }
            });
    }

    /**
     * Finds pages by the tag "android:switcher:" + pager id + ":" + position. Position 0 is cast
     * to SongFragment and position 2 to ArtistFragment; a page not created yet is skipped.
     */
    public void refreshFragments() {
        Fragment position1Fragment
                = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId()
                        + ":0");
        Fragment position2Fragment
                = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId()
                        + ":2");
        if (position1Fragment != null) {
            SongFragment fragment = (SongFragment) position1Fragment;
            fragment.reloadSongs();
        }
        if (position2Fragment != null) {
            ArtistFragment fragment = (ArtistFragment) position2Fragment;
            fragment.refreshChildren();
        }
    }



    @Override
    public void onBackPressed() {
        // The exit logic runs only when FeedbackPrompt.show returns false.
        if (!FeedbackPrompt.show(MainActivity.this, 1,
                "contact@developer.example", getString(R.string.app_name))) {
            SharedPreferences bPref = getSharedPreferences("com.bralerex.musicplayer.EXIT_APP_PREF", MODE_PRIVATE);
            // Defaults to false, so the dialog appears until its checkbox has been checked; once
            // set, back finishes directly.
            boolean activate = bPref.getBoolean("EXIT_APP_SEL", false);
            if (!activate)
                showExitDialog();
            else
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null rather than savedInstanceState means no saved instance state is restored
        // into this activity.
        super.onCreate(null);
        setContentView(R.layout.root_layout);

        // The default handler is process-wide. From here on, uncaught exceptions on any thread are
        // logged, then handed on to the handler that was there before, which ends the process.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("ERROR zzz: " + Thread.currentThread().getStackTrace()[2], e.getLocalizedMessage());
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });

        // set viewpager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With five pages, a limit of 4 keeps every page alive once created.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));

        // init tabs
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        initTabs();

        // Created after the pager setup but before any page change can fire, so the listener and
        // setTabLoaded never see it null.
        tabLoaded = new boolean[5];
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each tab's existing custom view is updated, and only the tab at position is
                // drawn as selected.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View v = tabLayout.getTabAt(i).getCustomView();
                    updateTabView(v, i, position == i);
                }

                // An exception from the adapter refresh is printed, so the playback update and
                // keyboard hiding still run.
                try {
                    MainPagerAdapter pagerAdapter = (MainPagerAdapter) viewPager.getAdapter();
                    pagerAdapter.refreshDirty(tabLoaded);
                    pagerAdapter.refreshAds(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // update on tab change
                if (musicService != null) {
                    updatePlaybackInfo(musicService.isPlaying());
                }

                MusicUtils.setKeyboardVisible(MainActivity.this, false);
            }
        });

        // set fab
        fabPlaying = (FloatingActionButton) findViewById(R.id.fab_playing);
        SharedPreferences fabPositionPref = getSharedPreferences("com.bralerex.musicplayer.FAB_PREF", MODE_PRIVATE);
        // 999999f is the default meaning no stored value; a position is used only when both
        // coordinates were stored.
        float fabXPos = fabPositionPref.getFloat("FAB_X", 999999f);
        float fabYPos = fabPositionPref.getFloat("FAB_Y", 999999f);

        if (fabXPos != 999999f && fabYPos != 999999f) {
            fabPositioned = true;
            positionFab(true, fabXPos, fabYPos);
        }
        // Hidden regardless of position; the service connection or playSong shows it.
        fabPlaying.setVisibility(View.GONE);
        fabPlaying.setOnTouchListener(new View.OnTouchListener() {

            // The offsets keep the grab point under the finger while dragging; prevX and prevY
            // tell a tap from a drag.
            private float offsetX, offsetY;
            private int start;
            private float prevX, prevY;

            private void saveFabPosition(float x, float y) {
                SharedPreferences.Editor editor =
                        getSharedPreferences("com.bralerex.musicplayer.FAB_PREF", MODE_PRIVATE).edit();
                // save fab position
                editor.putFloat("FAB_X", x);
                editor.putFloat("FAB_Y", y);
                editor.apply();
            }

            // Keeps x between 2 and screen width minus fab size. For example, with a width of 1080
            // and a fab of 168, x is held in 2..912. y runs from the top offset down to the screen
            // height minus the fab, the tab bar and the value from AdSize.SMART_BANNER.getHeightInPixels.
            private void clampToBounds(View view) {
                int[] screenSize = MusicUtils.getScreenSize(MainActivity.this);
                int fabSize = (int)getResources().getDimension(R.dimen.fab_size);

                int topOffset = MusicUtils.getTopOffset(MainActivity.this);

                //left border
                if (view.getX() < 2) {
                    view.setX(2);
                } else if (view.getX() > screenSize[0]-fabSize) {
                    view.setX(screenSize[0]-fabSize);
                }

                // The top limit comes from MusicUtils.getTopOffset and is applied before the
                // bottom check.
                if (view.getY() < topOffset) {
                    view.setY(topOffset);
                } else if (view.getY() > screenSize[1]
                        - (fabSize + AdSize.SMART_BANNER.getHeightInPixels(MainActivity.this)
                        + (int)(getResources().getDimension(R.dimen.tab_height)))) {
                    view.setY(screenSize[1] - (fabSize + AdSize.SMART_BANNER.getHeightInPixels(MainActivity.this)
                            + (int)(getResources().getDimension(R.dimen.tab_height))));
                }
            }


            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Down records the start position and offsets, and Move follows the finger. Up
                // clamps, then treats a shift under 5 pixels on both axes as a tap that opens the
                // player; a longer move saves the position. For example, a start x of 100 and an
                // end x of 103, with y unchanged, is a tap.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        start = MotionEvent.ACTION_DOWN;
                        prevX = view.getX();
                        prevY = view.getY();
                        offsetX = view.getX() - event.getRawX();
                        offsetY = view.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        start = MotionEvent.ACTION_MOVE;
                        view.setY(event.getRawY() + offsetY);
                        view.setX(event.getRawX() + offsetX);
                        break;
                    case MotionEvent.ACTION_UP:
                        clampToBounds(view);
                        // The comparison runs after clamping, so a drag pushed back to near its
                        // start counts as a tap.
                        if (Math.abs(view.getX() - prevX) < 5 &&
                                Math.abs(view.getY() - prevY) < 5) {
                            Intent openPlayerIntent = new Intent(MainActivity.this, PlayerActivity.class);
                            startActivity(openPlayerIntent);
                            MusicUtils.setKeyboardVisible(MainActivity.this, false);
                        } else {
                            saveFabPosition(view.getX(), view.getY());
                        }
                        // After any Move the Up event is not consumed; a plain tap returns true.
                        if (start == MotionEvent.ACTION_MOVE) {
                            return false;
                        }
                        break;
                    default:
                        // Other actions, such as cancel, are not handled and not consumed.
                        return false;
                }
                return true;
            }
        });


        // setting dummy data for analytics
        Analytics.getInstance().put(2,
                PlaybackSelection.obtain("", "", "", "", false));
        // Both Analytics slots get a value before any service callback can overwrite them.
        Analytics.getInstance().put(1, -1);

        startBackgroundInit();
        // optimize gif, load it into memory cache
        ImageView dummyImageView = (ImageView)findViewById(R.id.iv_playing_icon_cache);
        // Loading the gif into a hidden view fills Glide's cache, so setFabIcon finds it there.
        Glide.with(this)
                .load(R.raw.playing_icon)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .dontAnimate()
                .dontTransform()
                .into(dummyImageView);

        // interstitial ads
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
        // A failed load is retried up to 3 times. After onAdClosed() the counter resets and the next ad is
        // requested. onStart also resets the counter.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The check comes before the increment, so at most three retries run between
                // resets.
                if (interstitialRetries < 3) {
                    interstitialAd.loadAd(AppConstants.adRequest);
                    interstitialRetries++;
                }
            }

            @Override
            public void onAdClosed() {
                interstitialRetries = 0;
                interstitialAd.loadAd(AppConstants.adRequest);
            }
        });
        interstitialAd.loadAd(AppConstants.adRequest);

        adView = (AdView) findViewById(R.id.adView3);
        adView.setVisibility(View.GONE);
        adView.loadAd(AppConstants.adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The Handler is created on the main thread, so the banner appears on it 3000 ms
                // after loading.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                adView.setVisibility(View.VISIBLE);
                            }
                        },
                        3000);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                adView.setVisibility(View.GONE);
                // Hidden on each failure, then reloaded while under five retries.
                if (bannerRetries < 5) {
                    adView.loadAd(AppConstants.adRequest);
                    bannerRetries++;
                }
            }
        });

        // set fab position
        if (!fabPositioned) {
            positionFab(false, -1, -1);
            fabPositioned = true;
        }

        // These views must exist before initAds attaches listeners and before showExitDialog uses
        // the footer.
        AppConstants.nativeAdPlaylists = MusicUtils.createNativeAdPlaylists(this);
        AppConstants.nativeAdFooter = MusicUtils.createNativeAdFooter(this);
        AppConstants.nativeAdHeader = MusicUtils.createNativeAd(this);
        AppConstants.nativeAdSongs = MusicUtils.createNativeAd(this);
        AppConstants.nativeAdFavorites = MusicUtils.createNativeAdFavorites(this);
        AppConstants.nativeAdFooter.setVisibility(View.GONE);
        AppConstants.nativeAdFooter.setVisibility(View.GONE);
        AppConstants.nativeAdHeader.setVisibility(View.GONE);
        AppConstants.nativeAdSongs.setVisibility(View.GONE);
        AppConstants.nativeAdFavorites.setVisibility(View.GONE);
        initAds();
        // Reset on each creation; onResume tests them before showing an interstitial.
        AppConstants.playerCloseCount = -1;
        AppConstants.playerClosed = false;
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden before the activity pauses.
        MusicUtils.setKeyboardVisible(this, false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fires only when playerCloseCount is a multiple of 5 (0, 5, 10, ...). In Java -1 % 5 is
        // -1, so the initial -1 never triggers it. Clearing playerClosed limits this to one attempt
        // per close of the player. If no ad is ready, one is requested instead.
        if (AppConstants.playerClosed && AppConstants.playerCloseCount%5 == 0) {
            // Shows a ready ad or requests one; either way the close flag is cleared below.
            if (interstitialAd.isLoaded())
                interstitialAd.show();
            else
                interstitialAd.loadAd(AppConstants.adRequest);
            AppConstants.playerClosed = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bind to the music service
        if (serviceIntent == null) {
            // Built once from the application context and reused on later starts.
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);
        }

        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // on the main thread.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        filter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        // Registered on every start and paired with the unregister in onStop.
        registerReceiver(playerReceiver, filter);

        // Each start lets the interstitial retry up to three times again.
        interstitialRetries = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // serviceBound is set by bindService in onStart, so a bind whose connection has not
        // completed yet is released too.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
        // Unregistered on every stop; it was registered in the matching onStart.
        unregisterReceiver(playerReceiver);
    }
}
