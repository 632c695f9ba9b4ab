/*
 * Robolectric tests of AnimationActivity's looping video. startWithSurface registers a
 * ShadowMediaPlayer create listener that puts each new MediaPlayer into the shared created slot.
 * It then builds the activity and calls every registered surfaceCreated callback by hand, since
 * nothing in the test run creates the surface. The first test writes a small file at the path the
 * activity reads and registers media info for it, so the shadow player can prepare. The second
 * test leaves the file out. Each test must call startWithSurface before it reads created[0].
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AnimationActivityTest {

    /**
     * Holds the MediaPlayer most recently built through the create listener; null until
     * startWithSurface has run.
     */
    private final MediaPlayer[] created = new MediaPlayer[1];

    /** Starts the screen and hands its surface over, as the window system does once it is shown. */
    private AnimationActivity startWithSurface() {
        // Registered before the activity is built, so a player created during setup or during
        // surfaceCreated is still caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        AnimationActivity activity = Robolectric.buildActivity(AnimationActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.forecastvideo);
        SurfaceHolder holder = preview.getHolder();
        // The activity adds its holder callback while it is set up; calling surfaceCreated on each
        // one lets it hand its display to the player.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    @Test
    public void playsTheWeatherVideoWhenTheFileIsThere() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets//animation/weather_sunny.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The content is never decoded: the shadow player takes the duration from the
            // MediaInfo registered below, so 16 zero bytes are enough.
            out.write(new byte[16]);
        }
        // The DataSource key must match exactly what the activity passes to setDataSource, here
        // the absolute path parsed as a Uri. MediaInfo(4000, 0) gives a 4000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.parse(video.getAbsolutePath()).toString()), new ShadowMediaPlayer.MediaInfo(4000, 0));

        AnimationActivity activity = startWithSurface();
        MediaPlayer player = created[0];
        // Preparation alone does not start playback: the test delivers both the prepared callback
        // and a video size before it expects STARTED and looping.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        // the player reports that it is prepared and the size of the video
        shadowOf(player).invokePreparedListener();
        activity.onVideoSizeChanged(player, 320, 240);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
    }

    @Test
    public void staysOpenWithoutTheFile() {
        AnimationActivity activity = startWithSurface();
        // A player is still created when the file is missing; it just never reaches the prepared
        // state, and the screen does not finish.
        assertNotNull(created[0]);
        assertFalse(shadowOf(created[0]).isPrepared());
        assertFalse(activity.isFinishing());
    }
}
