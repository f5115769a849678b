package net.melnozo.captainTsumbasa;

import static net.melnozo.captainTsumbasa.VideoListTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;

import net.melnozo.captainTsumbasa.activity.MoviePlayer;
import net.melnozo.captainTsumbasa.activity.MusicPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** The movie and the music player and their errors, on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String VIDEO = "https://m.youtube.com/videoplayback?v=pTyGJMuHbEL&itag=18";
    private static final String AUDIO = "https://www.yt-download.org/download/pTyGJMuHbEL/mp3/320/7f3a";
    private static final String THUMB = "https://i.ytimg.com/vi/pTyGJMuHbEL/mqdefault.jpg";

    private static ShadowMediaPlayer.MediaInfo media(String url) {
        // The arguments are a 60000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 10);
        // Robolectric's MediaPlayer plays only data sources registered this way, so registration
        // must come before the player is built.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    private static Configuration orientation(MoviePlayer player, int orientation) {
        // Copy the configuration so the player's own one is not changed.
        Configuration configuration = new Configuration(player.getResources().getConfiguration());
        configuration.orientation = orientation;
        return configuration;
    }

    @Test
    public void moviePlayerStreamsAndGoesFullScreenInLandscape() throws Exception {
        media(VIDEO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoviePlayer.class)
                .putExtra("videoUrl", VIDEO).putExtra("videoTitle", "Movie 1").putExtra("videoThumb", THUMB);
        ActivityController<MoviePlayer> controller = Robolectric.buildActivity(MoviePlayer.class, intent).setup();
        MoviePlayer player = controller.get();
        // Robolectric never creates the surface itself, so the callbacks are driven by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surfView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        await(player::isPlaying);
        // leaving the app and coming back makes the surface again: playback goes on
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        assertTrue(player.isPlaying());
        assertEquals("Movie 1", player.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) player.findViewById(R.id.backgroundImage)).getDrawable());
        View adView = player.findViewById(R.id.adView);
        // The banner is added as the first child of the adView container.
        assertTrue(((ViewGroup) adView).getChildAt(0) instanceof AdView);

        controller.configurationChange(orientation(player, Configuration.ORIENTATION_LANDSCAPE));
        assertFalse(player.getSupportActionBar().isShowing());
        assertEquals(View.GONE, adView.getVisibility());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        controller.configurationChange(orientation(player, Configuration.ORIENTATION_PORTRAIT));
        // The action bar and banner return only after the main looper runs, and 1 s of idling lets
        // that happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, adView.getVisibility());

        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Back stops playback as well as finishing.
        assertFalse(player.isPlaying());
    }

    @Test
    public void musicPlayerPlaysAndBackReleases() throws Exception {
        media(AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayer.class)
                .putExtra("audioUrl", AUDIO).putExtra("audioTitle", "Movie 1").putExtra("audioThumb", THUMB);
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        await(player::isPlaying);
        assertEquals("Movie 1", ((TextView) player.findViewById(R.id.trackName)).getText().toString());
        assertEquals("Movie 1", player.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) player.findViewById(R.id.trackImage)).getDrawable());
        assertEquals(View.GONE, player.findViewById(R.id.progressBar).getVisibility());

        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Back releases the player and clears the field.
        assertNull(field(player, "mediaPlayer"));

        // Back while the controller is shown takes the controller's key path
        MusicPlayer shown = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        await(shown::isPlaying);
        MediaController controller = (MediaController) field(shown, "controller");
        // Both the down and the up event are sent, as a real key press delivers them.
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shown.isFinishing());
        assertNull(field(shown, "mediaPlayer"));

        // Back before the thumbnail has come: the thumbnail still shows, nothing plays
        StubServer server = StubServer.start();
        try {
            // create() only: the activity is never resumed, so Back comes before playback could
            // start.
            MusicPlayer early = Robolectric.buildActivity(MusicPlayer.class, intent).create().get();
            ImageView track = (ImageView) early.findViewById(R.id.trackImage);
            Drawable logo = track.getDrawable();
            early.onBackPressed();
            // The thumbnail replacing the logo shows the image load outlives the activity's
            // finish.
            await(() -> track.getDrawable() != logo);
            assertNull(field(early, "mediaPlayer"));
        } finally {
            server.stop();
        }
    }

    private static Object field(MusicPlayer player, String name) throws Exception {
        // The fields are private, so they are read through reflection.
        Field field = MusicPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }

    @Test
    public void playerErrorsShowTheirMessageAndClose() throws Exception {
        // With no videoUrl extra, the error toast names it and the player closes.
        MoviePlayer movie = Robolectric.buildActivity(MoviePlayer.class, new Intent()).setup().get();
        assertEquals(movie.getString(R.string.general_error, "videoUrl null"), ShadowToast.getTextOfLatestToast());
        assertTrue(movie.isFinishing());

        // An I/O error comes 1 s into playback, and 2 s of idling lets it fire.
        media(AUDIO).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayer.class).putExtra("audioUrl", AUDIO);
        MusicPlayer music = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(music.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());
        assertTrue(music.isFinishing());

        // the media server's death comes in what, with extra 0
        String died = AUDIO + "/died";
        // A URL of its own keeps this MediaInfo apart from the one carrying the I/O error.
        media(died).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // putExtra changes the same intent, so only audioUrl differs from the previous run.
        music = Robolectric.buildActivity(MusicPlayer.class, intent.putExtra("audioUrl", died)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(music.getString(R.string.media_error_server_died), ShadowToast.getTextOfLatestToast());
        assertTrue(music.isFinishing());
    }
}
