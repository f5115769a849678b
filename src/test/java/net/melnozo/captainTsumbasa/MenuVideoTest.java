package net.melnozo.captainTsumbasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import net.melnozo.captainTsumbasa.activity.MenuVideo;
import net.melnozo.captainTsumbasa.activity.MoviePlayer;
import net.melnozo.captainTsumbasa.utils.Cipher;
import net.melnozo.captainTsumbasa.utils.GoogleLibs;
import net.melnozo.captainTsumbasa.utils.ImageVector;
import net.melnozo.captainTsumbasa.utils.SmartPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The format menu, the interstitial, the signature and the vector drawable. */
@RunWith(RobolectricTestRunner.class)
public class MenuVideoTest {
    private static final String VIDEO = "https://m.youtube.com/videoplayback?v=pTyGJMuHbEL&itag=18";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The test fill is static and would otherwise carry into later tests.
        InterstitialAd.setTestFill(false);
    }

    private MenuVideo menu(String ext, String itag, String mimeType, String codec, GoogleLibs googleLibs) {
        MenuVideo menuVideo = new MenuVideo(activity, "pTyGJMuHbEL", "Movie 1", ext, VIDEO, itag, mimeType, codec, googleLibs);
        menuVideo.show();
        return menuVideo;
    }

    @Test
    public void formatMenuPlaysTheFormatAndHidesPlayForMp3() {
        MenuVideo video = menu("mp4", "18", "video/mp4", "avc1.42001E, mp4a.40.2", new GoogleLibs(activity));
        // The title shows the video title on one line, then itag, mime type and codec.
        assertEquals("Movie 1\n18 video/mp4 avc1.42001E, mp4a.40.2", ((TextView) video.findViewById(R.id.title)).getText().toString());
        video.findViewById(R.id.contentPlay).performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(VIDEO, intent.getStringExtra("videoUrl"));
        assertEquals("Movie 1", intent.getStringExtra("videoTitle"));
        assertEquals("https://i.ytimg.com/vi/pTyGJMuHbEL/mqdefault.jpg", intent.getStringExtra("videoThumb"));
        // Play also closes the menu.
        assertFalse(video.isShowing());

        MenuVideo mp3 = menu("mp3", "320", "audio/mpeg", "mp3", new GoogleLibs(activity));
        // An mp3 has no Play entry.
        assertEquals(View.GONE, mp3.findViewById(R.id.contentPlay).getVisibility());
    }

    @Test
    public void loadedInterstitialTakesTheTapsThatRandIntSelects() {
        InterstitialAd.setTestFill(true);
        GoogleLibs googleLibs = new GoogleLibs(activity);
        googleLibs.loadInterstitial();
        MenuVideo video = menu("mp4", "18", "video/mp4", "avc1.42001E, mp4a.40.2", googleLibs);
        int started = 0;
        // One tap in three goes to the ad, so about 200 of 300 start the player. The spread is
        // about 8, so 150 to 250 leaves wide room for chance.
        for (int i = 0; i < 300; i++) {
            video.findViewById(R.id.contentPlay).performClick();
            if (shadowOf(activity.getApplication()).getNextStartedActivity() != null) {
                started++;
            }
        }
        // randInt(1, 3) hits ad_selected (2) one time in three: those taps show the ad instead
        assertTrue("started " + started, started > 150 && started < 250);
    }

    @Test
    public void cipherAppliesTheStoredSteps() {
        // With no stored steps, the signature comes back unchanged.
        assertEquals("abcdefgh", new Cipher(activity).signature("abcdefgh"));
        new SmartPreferences(activity).updateCipher("w3 r s2");
        // A Cipher made after updateCipher applies the stored steps.
        assertEquals("feacbd", new Cipher(activity).signature("abcdefgh"));
    }

    @Test
    public void imageVectorUsesTheContextsTheme() {
        assertTrue(new ImageVector().getDrawable(activity, activity.getResources(), R.drawable.default_icon) != null);
        // With a null context there is no theme, and no drawable comes back.
        assertNull(new ImageVector().getDrawable(null, activity.getResources(), R.drawable.default_icon));
    }
}
