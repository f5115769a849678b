/*
 * Runs MainActivity under Robolectric against a StubServer that setUp starts fresh for each test
 * and tearDown stops. The tests check the first page with its ad row, paging when the list reaches
 * its end, pull-to-refresh, the empty state when nothing answers, and opening a video to list its
 * formats. Answers arrive on the server's own threads, so every wait goes through await, which
 * advances the main looper between checks. Most tests begin with launch, which sets activity and
 * list for the rest of the test.
 */
package net.melnozo.captainTsumbasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.melnozo.captainTsumbasa.activity.MainActivity;
import net.melnozo.captainTsumbasa.activity.ViewVideo;
import net.melnozo.captainTsumbasa.utils.SmartPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The video list, its paging and refresh, and opening a video, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    /**
     * noAnswerShowsNoVideo stops this itself and sets it to null, so tearDown does not stop it a
     * second time.
     */
    private StubServer server;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The condition is checked first, so one that already holds returns at once. Otherwise each
     * pass sleeps 20 ms of real time, letting other threads run, then runs the main looper 50 ms
     * ahead so that posted work proceeds. A condition still false after 20 real seconds fails the
     * test with "timed out".
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its views
        // exist, but rows appear only once the first answer is handled, which the wait below
        // covers.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() > 0);
    }

    private void scrollToEnd() {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Three seconds of looper time let the smooth scroll finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void firstPageShowsRowsWithAnAdAfterTheEighth() throws Exception {
        launch();
        // Ten videos plus one ad row make 11 positions, with the ad at 8.
        assertEquals(StubServer.PAGE + 1, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Captain Tsubasa Movie 1: Europe Daikessen", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Lengths of an hour or more come as h:mm:ss, so 3642 seconds read 1:00:42.
        assertEquals("1:00:42", ((TextView) first.findViewById(R.id.duration)).getText().toString());
        // the thumbnail fades in over the placeholder once it loads
        await(() -> ((ImageView) first.findViewById(R.id.thumb)).getDrawable() instanceof TransitionDrawable);
        assertEquals(View.VISIBLE, first.findViewById(R.id.duration).getVisibility());

        // Position 8 is only laid out after scrolling, because findViewHolderForAdapterPosition
        // gives null for rows not on screen.
        scrollToEnd();
        View ad = list.findViewHolderForAdapterPosition(8).itemView;
        assertEquals(View.GONE, ad.findViewById(R.id.content).getVisibility());
        assertTrue(((ViewGroup) ad.findViewById(R.id.bannerads)).getChildAt(0) instanceof AdView);

        // a recycled holder: an ad row bound again keeps one banner, and one that showed a video
        // opens nothing once it shows an ad
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding 8 again onto the holder already showing it must leave exactly one AdView in
        // bannerads.
        adapter.bindViewHolder(list.findViewHolderForAdapterPosition(8), 8);
        assertEquals(1, ((ViewGroup) ad.findViewById(R.id.bannerads)).getChildCount());
        RecyclerView.ViewHolder video = list.findViewHolderForAdapterPosition(9);
        // The holder at 9 showed a video, and after it is rebound as the ad a click must start
        // nothing; getNextStartedActivity gives null only when no activity has started since the
        // last call.
        adapter.bindViewHolder(video, 8);
        video.itemView.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageWithoutRepeats() throws Exception {
        launch();
        scrollToEnd();
        // 14 videos match, one of them listed twice: page two adds the 4 not shown yet
        await(() -> list.getAdapter().getItemCount() == StubServer.PAGE + 1 + 4);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is brought on screen and laid out first, since only on-screen holders
            // can be found.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            // Position 8 is the ad, so 14 of the 15 positions have a title, and a repeated video
            // would leave the set smaller than 14.
            if (i != 8) {
                titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
            }
        }
        assertEquals(14, titles.size());
    }

    @Test
    public void pullingDownReloadsTheFirstPage() throws Exception {
        launch();
        scrollToEnd();
        // 15 is PAGE + 1 + 4, the count after the second page has been appended.
        await(() -> list.getAdapter().getItemCount() == 15);

        // the pull's own gesture ends in a view animation that Robolectric never draws to its end,
        // so the refresh listener that the animation's end calls is called here
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is a private field of SwipeRefreshLayout, so this line depends on that field
        // name.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // the old rows stay until the new page arrives
        assertEquals(15, list.getAdapter().getItemCount());
        // The count drops back to 11, so refreshing replaces both pages with the first page
        // instead of adding to them.
        await(() -> list.getAdapter().getItemCount() == StubServer.PAGE + 1);
    }

    @Test
    public void noAnswerShowsNoVideo() throws Exception {
        server.stop();
        server = null;
        // launch() is not used here, because its wait needs rows that never come.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View info = activity.findViewById(R.id.info);
        await(() -> info.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.novideo), ((TextView) activity.findViewById(R.id.textinfo)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.swipeRefreshLayout).getVisibility());
    }

    @Test
    public void tappingARowListsTheVideosFormats() throws Exception {
        // The cipher is stored before launch so that the opened video can turn the watch answer's
        // s values back into signatures.
        new SmartPreferences(RuntimeEnvironment.getApplication()).updateCipher(StubServer.CIPHER);
        launch();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("pTyGJMuHbEL", intent.getStringExtra("encrypted_id"));

        ViewVideo viewVideo = Robolectric.buildActivity(ViewVideo.class, intent).setup().get();
        ListView formats = (ListView) viewVideo.findViewById(R.id.formatList);
        // There are seven entries: the watch answer's three formats (18, 22, 43) plus the audio
        // page's four bitrates (320, 256, 192, 128). The progress bar check ensures that loading
        // has finished.
        await(() -> formats.getAdapter().getCount() == 7 && viewVideo.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        Map<?, ?> signed = (Map<?, ?>) formats.getAdapter().getItem(1);
        assertEquals("22", signed.get("itag"));
        assertEquals("avc1.64001F, mp4a.40.2", signed.get("codec"));
        // itag 22 carries sp=sig, so its signature must end the address as &sig=, while 43 has no
        // sp and gets &signature=. A match with StubServer.signature shows that the cipher undid
        // the scramble.
        assertTrue((String) signed.get("dataUrl"), ((String) signed.get("dataUrl")).endsWith("&sig=" + StubServer.signature("pTyGJMuHbEL", "22")));
        assertTrue(((String) ((Map<?, ?>) formats.getAdapter().getItem(2)).get("dataUrl")).endsWith("&signature=" + StubServer.signature("pTyGJMuHbEL", "43")));
        Map<?, ?> mp3 = (Map<?, ?>) formats.getAdapter().getItem(3);
        assertEquals("mp3", mp3.get("ext"));
        // The 320 kbps link is the first one on the audio page.
        assertEquals("320", mp3.get("itag"));
        assertEquals(View.GONE, viewVideo.findViewById(R.id.info).getVisibility());
    }
}
