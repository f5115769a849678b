/*
 * Runs as a started service that queues downloads with the system DownloadManager and reports on
 * them through broadcasts. A DOWNLOAD_START intent is resolved to a DownloadManager request id in
 * three steps: first the in-memory map, then a scan of existing DownloadManager rows, and only
 * then a new enqueued request. Each start then launches a polling thread that queries that id
 * every 200 ms and broadcasts a DOWNLOAD_UPDATE intent with state, message, sizes and percent.
 * Polling stops on success, on failure, or when the row no longer exists. The caller's dlid must
 * be the first space-separated word of the description, because both the scan and the poller
 * recover it from there.
 */
package net.melnozo.captainTsumbasa.utils;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadService extends Service {
    private Context context;
    private DownloadManager downloadManager;

    /**
     * Maps the caller's dlid to a DownloadManager id. It lives only in memory, so after the
     * service is recreated the checkId scan recovers ids instead.
     */
    private HashMap<String, Long> downloadList;

    /**
     * Actions accepted by onStartCommand.
     */
    public static String DOWNLOAD_START    = "DOWNLOAD_START";
    public static String DOWNLOAD_STOP     = "DOWNLOAD_STOP";

    public static String DOWNLOAD_FINISH    = "DOWNLOAD_FINISH";
    /**
     * Action of every progress broadcast sent by the polling thread.
     */
    public static String DOWNLOAD_UPDATE    = "DOWNLOAD_UPDATE";

    /**
     * Values carried in the broadcast's "state" extra, one per DownloadManager status.
     */
    public static String STATUS_FAILED      = "STATUS_FAILED";
    public static String STATUS_PAUSED      = "STATUS_PAUSED";
    public static String STATUS_PENDING     = "STATUS_PENDING";
    public static String STATUS_RUNNING     = "STATUS_RUNNING";
    public static String STATUS_SUCCESSFUL  = "STATUS_SUCCESSFUL";

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the anonymous polling thread can call sendBroadcast.
        context = this;
        downloadList = new HashMap<>();

        // Shared by enqueue, query and remove calls; all ids in downloadList belong to this
        // manager.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored, as is the null intent a restarted service can
        // receive.
        if(intent != null && intent.getAction() != null){
            String action = intent.getAction();
            if(StringUtils.equals(action, DOWNLOAD_START)){
                String dlid  = intent.getStringExtra("dlid");
                // Step one: the id is reused if this service instance already queued the dlid.
                Long request = downloadList.get(dlid);

                if(request == null){
                    // Step two: scan DownloadManager rows, so a download queued before the service
                    // was recreated is not queued twice.
                    request = checkId(dlid);
                    if(request == null){
                        String ytId      = intent.getStringExtra("ytId");
                        String url      = intent.getStringExtra("url");
                        String title    = intent.getStringExtra("title");
                        String desc     = intent.getStringExtra("desc");
                        String filename = intent.getStringExtra("filename");

                        // Step three: queue a new request. The desc extra should begin with dlid
                        // so that checkId and the poller can match it later.
                        request = request(url, title, desc, filename, ytId);
                        downloadList.put(dlid, request);
                    }
                }
                // Each DOWNLOAD_START starts its own polling thread, so two starts for the same
                // dlid give two loops broadcasting for one request.
                startDownload(request);
            }
            else if(StringUtils.equals(action, DOWNLOAD_STOP)){
                // A missing reqid reads as 0, and 0 means nothing is removed, not even the map
                // entry.
                long reqid = intent.getLongExtra("reqid", 0);
                String dlid  = intent.getStringExtra("dlid");

                if(reqid != 0){
                    // Once removed, the row disappears, so any poller on that id finds an empty
                    // cursor and ends.
                    downloadManager.remove(reqid);
                    downloadList.remove(dlid);
                }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // polling threads are not restarted.
        return START_NOT_STICKY;
    }

    private void startDownload(final Long request){
        final DownloadManager.Query query = new DownloadManager.Query();
        // The query matches only this one request id, so moveToFirst reads at most one row.
        query.setFilterById(request);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                // Declared outside the loop, so a poll with unknown sizes keeps the last computed
                // percent.
                int percent = 0;

                // The loop runs until success, failure or a missing row sets downloading to false,
                // or until the thread is seen as interrupted.
                while (downloading && !Thread.interrupted()) {
                    Cursor cursor = downloadManager.query(query);
                    // No row means the download was removed, for example by DOWNLOAD_STOP; the
                    // loop then ends without a final broadcast.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status      = cursor.getInt(columnIndex);

                        columnIndex     = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int reason      = cursor.getInt(columnIndex);

                        columnIndex     = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String fileuri  = cursor.getString(columnIndex);

                        columnIndex     = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        long filesize   = cursor.getLong(columnIndex);

                        columnIndex     = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        long downloaded = cursor.getLong(columnIndex);

                        columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                        String title = cursor.getString(columnIndex);

                        columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                        String desc = cursor.getString(columnIndex);

                        // The dlid is the description's first word, for example "abc123 My video"
                        // gives "abc123".
                        String dlid = desc.split(" ")[0];

                        boolean dlsize  = false;
                        String msg = "";

                        Intent intent = new Intent(DOWNLOAD_UPDATE);
                        intent.putExtra("dlid",  dlid);
                        intent.putExtra("reqid", request);
                        intent.putExtra("title", title);
                        intent.putExtra("desc",  desc);

                        // Percent is rounded to the nearest integer: 1,234,567 of 5,000,000 bytes
                        // gives 24.69 + 0.5 = 25.19, then 25. A total that is not positive, as
                        // when it is unknown, skips this and sends size and finished as 0.
                        if(filesize > 0 && downloaded > 0){
                            percent = (int) (downloaded * 100.0D / filesize + 0.5D);
                            dlsize = true;
                        }

                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:

                                // Size and finished are sent as long values in every state except
                                // failure.
                                intent.putExtra("state",    STATUS_SUCCESSFUL);
                                intent.putExtra("msg",  msg);
                                intent.putExtra("size",     !dlsize ? 0L : filesize );
                                intent.putExtra("finished", !dlsize ? 0L : downloaded);
                                intent.putExtra("percent",  percent);
                                intent.putExtra("uri",      fileuri);

                                // Success ends polling after this final broadcast, which also
                                // carries the local file URI.
                                downloading = false;
                                break;

                            case DownloadManager.STATUS_RUNNING:

                                intent.putExtra("state",    STATUS_RUNNING);
                                intent.putExtra("msg",      msg);
                                intent.putExtra("size",     !dlsize ? 0L : filesize);
                                intent.putExtra("finished", !dlsize ? 0L : downloaded);
                                intent.putExtra("percent",  percent);
                                break;

                            case DownloadManager.STATUS_PENDING:

                                intent.putExtra("state",    STATUS_PENDING);
                                intent.putExtra("msg",      msg);
                                intent.putExtra("size",     !dlsize ? 0L : filesize);
                                intent.putExtra("finished", !dlsize ? 0L : downloaded);
                                intent.putExtra("percent",  percent);

                                break;

                            // The pause reason is turned into a message name; a reason not listed
                            // leaves msg empty.
                            case DownloadManager.STATUS_PAUSED:

                                switch (reason) {
                                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                        msg = "PAUSED_QUEUED_FOR_WIFI";
                                        break;
                                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                        msg = "PAUSED_WAITING_FOR_NETWORK";
                                        break;
                                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                        msg = "PAUSED_WAITING_TO_RETRY";
                                        break;
                                    case DownloadManager.PAUSED_UNKNOWN:
                                        msg = "PAUSED_UNKNOWN";
                                        break;
                                }

                                intent.putExtra("state",    STATUS_PAUSED);
                                intent.putExtra("msg",      msg);
                                intent.putExtra("size",     !dlsize ? 0L : filesize);
                                intent.putExtra("finished", !dlsize ? 0L : downloaded);
                                intent.putExtra("percent",  percent);

                                break;

                            case DownloadManager.STATUS_FAILED:

                                // Failure reasons are named the same way, and an unlisted code
                                // leaves msg empty.
                                switch (reason) {
                                    case DownloadManager.ERROR_CANNOT_RESUME:
                                        msg = "ERROR_CANNOT_RESUME";
                                        break;
                                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                        msg = "ERROR_DEVICE_NOT_FOUND";
                                        break;
                                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                        msg = "ERROR_FILE_ALREADY_EXISTS";
                                        break;
                                    case DownloadManager.ERROR_FILE_ERROR:
                                        msg = "ERROR_FILE_ERROR";
                                        break;
                                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                        msg = "ERROR_HTTP_DATA_ERROR";
                                        break;
                                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                        msg = "ERROR_INSUFFICIENT_SPACE";
                                        break;
                                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                        msg = "ERROR_TOO_MANY_REDIRECTS";
                                        break;
                                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                        msg = "ERROR_UNHANDLED_HTTP_CODE";
                                        break;
                                    case DownloadManager.ERROR_UNKNOWN:
                                        msg = "ERROR_UNKNOWN";
                                        break;
                                }

                                intent.putExtra("state",    STATUS_FAILED);
                                intent.putExtra("msg",      msg);
                                // Unlike the other states, size and finished go out here as int
                                // zeros, and percent is reset to 0.
                                intent.putExtra("size",     0);
                                intent.putExtra("finished", 0);
                                intent.putExtra("percent",  0);

                                // Failure is terminal, so this is the last broadcast for the
                                // request.
                                downloading = false;
                                break;
                        }

                        // Sent on every poll that finds the row, so receivers get about five
                        // updates a second.
                        context.sendBroadcast(intent);
                    } else {
                        downloading = false;
                    }
                    // Closed on each iteration, because a fresh cursor is opened on the next poll.
                    cursor.close();

                    try {
                        // When sleep throws, Java clears the interrupt flag, so an interrupt
                        // during the sleep does not end the loop; only one seen by
                        // Thread.interrupted() does.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds and enqueues one DownloadManager request and returns its id, which the caller stores
     * under the dlid.
     */
    private Long request(String url, String title, String desc, String filename, String ytId){
        Uri uri = Uri.parse(url);

        DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
        downloadRequest.setTitle(title);
        downloadRequest.setDescription(desc);
        // The file is saved under the given filename in the shared Movies directory on external
        // storage.
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, filename);

        downloadRequest.setMimeType("video/*");
        // The system notification stays visible while downloading, and media scanning makes the
        // finished file visible to gallery apps.
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        downloadRequest.allowScanningByMediaScanner();

        // yt-download.org links get a Referer header pointing at the video's page
        if(StringUtils.contains(url, "yt-download.org"))
            downloadRequest.addRequestHeader("Referer", "https://www.yt-download.org/api-console/audio/" + ytId);

        // enqueue returns the id that startDownload, checkId and DOWNLOAD_STOP use to refer to
        // this download.
        return downloadManager.enqueue(downloadRequest);
    }

    /**
     * Scans every DownloadManager row, not only this app's rows, and returns the first one whose
     * description begins with dlid as its first word, the word the progress loop reads back.
     */
    private Long checkId(String dlid){
        DownloadManager.Query requestQuery = new DownloadManager.Query();
        Cursor requestCursor = downloadManager.query(requestQuery);

        // A null or empty cursor falls through and returns null, which makes the caller enqueue a
        // new request.
        if (requestCursor != null && requestCursor.moveToFirst()) {
            while (!requestCursor.isAfterLast()) {
                long idDl = requestCursor.getLong(requestCursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String desc = requestCursor.getString(requestCursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                // substringBefore returns the whole description when it has no space. A null
                // description yields null, which matches only a null dlid.
                if (StringUtils.equals(StringUtils.substringBefore(desc, " "), dlid)) {
                    // Closed before the early return, because the close at the end is skipped on a
                    // match.
                    requestCursor.close();
                    return idDl;
                }
                requestCursor.moveToNext();
            }
        }
        if (requestCursor != null) {
            requestCursor.close();
        }
        return null;
    }
}
