/*
 * Opens SettingsActivity from the Songs tab's settings button, as the app does, and checks what
 * each settings row does. Depending on the row, the result is the intent it starts, a toast when
 * no app can handle that intent, or the gift row's progress spinner. setUp clears the recorded
 * intents after the launch, so tap returns only what one click started. Share targets are
 * registered on the shadow package manager, and checkActivities(true) makes intents that no
 * activity resolves fail, so the fallback paths run.
 */
package com.bralerex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.bralerex.musicplayer.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the Songs toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SettingsActivity settings;

    /**
     * Opens the settings screen fresh for every test.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(1000);
        // The settings activity is built from the intent recorded by the main activity, so it
        // checks the button's wiring as well.
        main.findViewById(R.id.ib_song_settings).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        Host.idle(100);
        // Removes the intent that opened settings, so the first tap does not read it back.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Returns the next intent recorded on the application, or null when the click started nothing.
     */
    private Intent tap(int id) {
        settings.findViewById(id).performClick();
        Host.idle(100);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * A minimal ResolveInfo naming a package and an activity in it, enough for the shadow package
     * manager to list that package for an intent.
     */
    private static ResolveInfo shareTarget(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".ShareActivity";
        return info;
    }

    @Test
    public void settingsActions() {
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.tv_settings_version)).getText().toString());

        // Feedback is a chooser that wraps a mailto SENDTO intent with a fixed subject.
        Intent mail = tap(R.id.ll_settings_feedback);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto", sendTo.getData().getScheme());
        assertEquals("Music Player feedback", sendTo.getStringExtra(Intent.EXTRA_SUBJECT));

        // Rate opens the app's own details page on the market scheme; more apps also uses the
        // market scheme.
        assertEquals(Uri.parse("market://details?id=com.bralerex.musicplayer"), tap(R.id.ll_settings_rate).getData());
        assertEquals("market", tap(R.id.ll_settings_moreapp).getData().getScheme());

        // Targets are registered for the plain-text SEND intent, which the share row is expected
        // to query.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, shareTarget("com.twitter.android"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, shareTarget("com.facebook.katana"));
        Intent share = tap(R.id.ll_settings_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Of the two targets, the one registered second becomes the chooser's main intent, and the
        // first is the only extra initial intent.
        Intent first = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", first.getPackage());
        Parcelable[] more = share.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, more.length);
        assertEquals("com.twitter.android", ((Intent) more[0]).getPackage());

        // Gift: a spinner while the interstitial is asked for; the stand-in never fills, so it
        // hides after 5 s and nothing is shown.
        assertNull(tap(R.id.ll_settings_gift));
        // Right after the tap the spinner shows.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.pb_settings_gift).getVisibility());
        // 5100 ms passes the 5 s after which the spinner is hidden.
        Host.idle(5100);
        assertEquals(View.GONE, settings.findViewById(R.id.pb_settings_gift).getVisibility());
        // No activity was started and no dialog was shown after the spinner hid.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Runs the rows again when nothing can handle their intents, checking the fallback each one
     * uses.
     */
    @Test
    public void fallbacksWithoutHandlers() {
        // With checkActivities on, starting an intent that no activity resolves throws, so each
        // row must check before starting it.
        shadowOf(app).checkActivities(true);
        // No mail app: a toast instead of a crash.
        assertNull(tap(R.id.ll_settings_feedback));
        // The toast is the feedback row's only result when no mail app exists.
        assertEquals("No e-mail app found", ShadowToast.getTextOfLatestToast());
        // No market app: the store's web page.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.bralerex.musicplayer"));
        // Only the web intent resolves, so rate must fall back to it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, shareTarget("com.android.browser"));
        assertEquals(web.getData(), tap(R.id.ll_settings_rate).getData());
        // No share target: nothing opens.
        assertNull(tap(R.id.ll_settings_share));
    }
}
