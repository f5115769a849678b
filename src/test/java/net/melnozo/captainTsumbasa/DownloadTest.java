package net.melnozo.captainTsumbasa;

import static net.melnozo.captainTsumbasa.VideoListTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import net.melnozo.captainTsumbasa.activity.DlProgress;
import net.melnozo.captainTsumbasa.activity.MenuVideo;
import net.melnozo.captainTsumbasa.activity.MoviePlayer;
import net.melnozo.captainTsumbasa.activity.MusicPlayer;
import net.melnozo.captainTsumbasa.utils.DownloadService;
import net.melnozo.captainTsumbasa.utils.GoogleLibs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Downloading, cancelling and opening a download: MenuVideo's Download, DownloadService on Robolectric's DownloadManager, DlProgress. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadManagerShadow.class)
public class DownloadTest {
    /**
     * This has the shape ViewVideo's MP3_LINK matches, with 320 as the itag.
     */
    private static final String MP3 = "https://www.yt-download.org/download/pTyGJMuHbEL/mp3/320/7f3a";
    private Activity activity;
    private DownloadService service;
    private DownloadManager downloadManager;
    private DlProgress dlProgress;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = Robolectric.buildService(DownloadService.class).create().get();
        downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
        // another app's download takes id 0, which the app reads as "no id"
        downloadManager.enqueue(new DownloadManager.Request(Uri.parse("https://example.org/other.bin")).setDescription("other"));
    }

    /** Taps Download in MenuVideo and runs the service intent it sends, as the system would. */
    private Intent download(String itag, String ext, String url) {
        MenuVideo menuVideo = new MenuVideo(activity, "pTyGJMuHbEL", "Movie 1", ext, url, itag, "audio/mpeg", "mp3", new GoogleLibs(activity));
        menuVideo.show();
        menuVideo.findViewById(R.id.contentDownload).performClick();
        dlProgress = (DlProgress) ShadowDialog.getLatestDialog();
        // MenuVideo only starts the service. The test delivers that intent to the service by hand.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        service.onStartCommand(intent, 0, 1);
        return intent;
    }

    private ShadowDownloadManager.ShadowRequest row(long id) {
        return shadowOf(shadowOf(downloadManager).getRequest(id));
    }

    private String text(int id) {
        return ((TextView) dlProgress.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadIsEnqueuedOnceReportsItsProgressAndCancels() throws Exception {
        // Id 0 went to the other app's download in setUp, so this download is row 1.
        Intent intent = download("320", "mp3", MP3);
        assertEquals(DownloadService.DOWNLOAD_START, intent.getAction());
        // dlid is the video id and the itag joined by '_'.
        assertEquals("pTyGJMuHbEL_320", intent.getStringExtra("dlid"));
        assertEquals("Movie 1", row(1).getTitle().toString());
        // The description starts with the dlid, and a restarted service finds the download by that
        // dlid.
        assertTrue(row(1).getDescription().toString().startsWith("pTyGJMuHbEL_320 320 audio/mpeg mp3 "));
        assertTrue(row(1).getDestination().toString().endsWith("/Movies/pTyGJMuHbEL_320.mp3"));
        // An mp3 from yt-download.org goes out with its api-console page as Referer. The mp4 in
        // the next test has no headers.
        assertTrue(row(1).getRequestHeaders().contains(new Pair<>("Referer", "https://www.yt-download.org/api-console/audio/pTyGJMuHbEL")));

        // known to this service, then found by its description after a restart: not enqueued again
        service.onStartCommand(intent, 0, 2);
        // A fresh service instance remembers nothing, so only the description search can stop a
        // second enqueue.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // Two rows: the other app's download and this one.
        assertEquals(2, shadowOf(downloadManager).getRequestCount());

        // 1572864 of 3145728 bytes gives 50%, shown as "1.5 MB" of "3 MB".
        row(1).setTotalSize(3 * 1024 * 1024);
        row(1).setBytesSoFar(1536 * 1024);
        row(1).setStatus(DownloadManager.STATUS_RUNNING);
        await(() -> text(R.id.textPercent).equals("50%"));
        assertEquals(DownloadService.STATUS_RUNNING, text(R.id.textProgress));
        assertEquals("3 MB", text(R.id.textSize));
        assertEquals("1.5 MB", text(R.id.textFinished));

        // another download's update is not applied
        activity.sendBroadcast(new Intent(DownloadService.DOWNLOAD_UPDATE).putExtra("dlid", "other_18")
                .putExtra("state", DownloadService.STATUS_FAILED).putExtra("percent", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadService.STATUS_RUNNING, text(R.id.textProgress));
        // The other download's failure must raise no toast here either.
        assertNull(ShadowToast.getLatestToast());

        dlProgress.findViewById(R.id.cancel).performClick();
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DownloadService.DOWNLOAD_STOP, stop.getAction());
        // reqid is the DownloadManager row id, 1 here.
        assertEquals(1, stop.getLongExtra("reqid", 0));
        service.onStartCommand(stop, 0, 3);
        // Stop removes the row from DownloadManager, not only from the dialog.
        assertNull(shadowOf(downloadManager).getRequest(1));
        assertFalse(dlProgress.isShowing());
        // a closed dialog no longer listens
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(DownloadService.DOWNLOAD_UPDATE)));
    }

    @Test
    public void finishedDownloadOpensInItsPlayer() throws Exception {
        download("18", "mp4", "https://m.youtube.com/videoplayback?v=pTyGJMuHbEL&itag=18");
        assertTrue(row(1).getRequestHeaders().isEmpty());
        row(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // On success the cancel button becomes Open.
        await(() -> text(R.id.cancel).equals(activity.getString(R.string.open)));
        dlProgress.findViewById(R.id.cancel).performClick();
        Intent movie = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), movie.getComponent().getClassName());
        // A finished download opens with isUri set.
        assertTrue(movie.getBooleanExtra("isUri", false));
        assertEquals("Movie 1", movie.getStringExtra("videoTitle"));

        // The second download takes row 2.
        download("320", "mp3", MP3);
        row(2).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        await(() -> text(R.id.cancel).equals(activity.getString(R.string.open)));
        dlProgress.findViewById(R.id.cancel).performClick();
        Intent music = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), music.getComponent().getClassName());
        assertEquals("https://i.ytimg.com/vi/pTyGJMuHbEL/mqdefault.jpg", music.getStringExtra("audioThumb"));
    }

    @Test
    public void failedDownloadShowsAToast() throws Exception {
        download("320", "mp3", MP3);
        row(1).setStatus(DownloadManager.STATUS_FAILED);
        await(() -> text(R.id.textProgress).equals(DownloadService.STATUS_FAILED));
        // A failure toasts general_error with an empty argument.
        assertEquals(activity.getString(R.string.general_error, ""), ShadowToast.getTextOfLatestToast());
    }
}
