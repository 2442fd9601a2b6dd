/*
 * Plays the Android host's part in Robolectric tests. start() writes or reads a music folder,
 * registers a MediaProvider and inserts one audio row per file, and teaches ShadowMediaPlayer the
 * durations of those paths. It then grants storage and builds MusicServiceLocal from the start
 * intent the application issued, wiring it up for bindService. start() must run after the
 * application has started the service, because it takes that intent from the started-service
 * queue. The static service and serviceController are overwritten by each start(), and
 * deliverStartedIntents and idle drive them afterwards.
 */
package com.bralerex.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.bralerex.musicplayer.managers.PlaylistStore;
import com.bralerex.musicplayer.service.MusicServiceLocal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, done on a device by Android and not by the app: the media library (filled from
 * a folder laid out Artist/Album/Title.wav), the players' media, the storage permission and a
 * bindable MusicServiceLocal.
 */
public final class Host {

    /**
     * Set by every start(); tests read them afterwards to drive or inspect the running service.
     */
    public static MusicServiceLocal service;
    public static ServiceController<MusicServiceLocal> serviceController;

    private Host() {
    }

    /**
     * Fills the media library from musicDir, or from three generated songs by two artists when it
     * is null; grants storage and runs the service that the application started.
     */
    public static File start(File musicDir) throws Exception {
        // Cleared first, so the store built during this run opens this test's database.
        resetStore();
        Application app = RuntimeEnvironment.getApplication();
        if (musicDir == null) {
            // The generated folder gives two artists with one album each, so album ids 1 and 2 and
            // three songs of 3, 4 and 5 seconds.
            musicDir = Files.createTempDirectory("music").toFile();
            writeWav(new File(musicDir, "Anna Lee/Blue Hours/Morning Light.wav"), 3);
            writeWav(new File(musicDir, "Anna Lee/Blue Hours/Evening Rain.wav"), 4);
            writeWav(new File(musicDir, "Ben Carter/Roads/Highway Song.wav"), 5);
        }
        // Registered before any insert, so the content resolver has a provider for the media
        // authority.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        long albumId = 0;
        for (File artist : sorted(musicDir)) {
            for (File album : sorted(artist)) {
                // Album ids count up across all artists in sorted order, so the same folder always
                // gets the same ids.
                albumId++;
                for (File song : sorted(album)) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DATA, song.getAbsolutePath());
                    // The title is the file name without a trailing .wav; files with other
                    // extensions keep theirs.
                    values.put(MediaStore.Audio.Media.TITLE, song.getName().replaceFirst("\\.wav$", ""));
                    values.put(MediaStore.Audio.Media.ARTIST, artist.getName());
                    values.put(MediaStore.Audio.Media.ALBUM, album.getName());
                    values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
                    // Read from the WAV header, so it matches what writeWav wrote: 3 seconds gives
                    // 3000.
                    values.put(MediaStore.Audio.Media.DURATION, wavDurationMs(song));
                    values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                    app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
        }
        // A player knows each file that the library holds, under its current path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The library is queried on every lookup, so rows inserted after start() are found as
            // well.
            try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null)) {
                while (c.moveToNext()) {
                    if (DataSource.toDataSource(c.getString(0)).equals(source)) {
                        // The second argument is a preparation delay of 0 ms.
                        return new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0);
                    }
                }
            }
            return null;
        });
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The application must already have called startService; that intent is the one used to
        // build the service.
        Intent started = shadowOf(app).getNextStartedService();
        // Runs onCreate and then one onStartCommand with flags 0 and start id 1.
        serviceController = Robolectric.buildService(MusicServiceLocal.class, started).create().startCommand(0, 1);
        service = serviceController.get();
        Intent bind = new Intent(app, MusicServiceLocal.class);
        // Later bindService calls with this intent connect to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MusicServiceLocal.class), service.onBind(bind));
        return musicDir;
    }

    /**
     * PlaylistStore keeps its first instance, and so its first test's database, for the process.
     */
    public static void resetStore() throws Exception {
        // Clears the private static field by reflection; set takes null as the object because the
        // field is static.
        Field store = PlaylistStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    /**
     * Hands the service the intents that the app started since (media keys, for example).
     */
    public static void deliverStartedIntents() {
        Intent intent;
        // Drains the queue, running each intent through one onStartCommand in the order it was
        // started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            serviceController.withIntent(intent).startCommand(0, 1);
        }
    }

    /** A list laid out on a 1080x1920 screen, so that its rows exist. */
    public static RecyclerView list(Activity activity, int id) {
        RecyclerView rv = (RecyclerView) activity.findViewById(id);
        // EXACTLY specs give the list the full 1080x1920 size, so layout creates enough rows to
        // fill it.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    public static void idle(long millis) {
        // Runs the main-looper tasks that fall due within that span, advancing the clock by
        // millis.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a plain file or an unreadable folder, and that is treated as
        // empty, so a stray file at artist level adds no songs.
        if (files == null) {
            return new File[0];
        }
        // Sorting fixes both the insert order and the album numbering.
        java.util.Arrays.sort(files);
        return files;
    }

    /** A silent 8 kHz, 8-bit mono WAV file. */
    static void writeWav(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        // At 8000 one-byte samples per second the data is 8000 bytes a second: 3 seconds gives
        // 24000 bytes.
        int size = 8000 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV numbers are little-endian and DataOutputStream writes big-endian, so each value
            // is byte-reversed. 36 + size is the file length after these first 8 bytes.
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            // A 16-byte fmt chunk follows, then PCM format 1 and one channel.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            // Sample rate and byte rate are both 8000, then a block align of 1 and 8 bits per
            // sample.
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(size));
            // The data chunk is all zero bytes.
            out.write(new byte[size]);
        }
    }

    /** The duration that a plain PCM WAV header gives: data size over byte rate. */
    static long wavDurationMs(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Offset 28 holds the byte rate in a 44-byte PCM header.
            in.seek(28);
            long byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            // Offset 40 holds the data chunk's size only when data follows a 16-byte fmt chunk
            // directly, as in the files writeWav makes.
            in.seek(40);
            // The mask reads the field as unsigned, so large sizes don't turn negative.
            long dataSize = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            // Example: 24000 bytes at 8000 bytes a second gives 3000 ms, and a zero byte rate
            // gives 0 instead of dividing by zero.
            return byteRate == 0 ? 0 : dataSize * 1000 / byteRate;
        }
    }
}
