/*
 * Shows a dialog that follows one download, picked out by its dlid, through broadcasts and then
 * lets the user open or stop it. The receiver copies reqid, title, state and sizes from each
 * matching intent into fields and views. openCancel reads those same fields: when state equals
 * STATUS_SUCCESSFUL it launches MusicPlayer or MoviePlayer with the saved uri, otherwise it asks
 * DownloadService to stop the request. Until a first matching broadcast arrives, state stays
 * STATUS_PENDING and reqid stays 0, so the cancel button only closes the dialog.
 */
package net.melnozo.captainTsumbasa.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.melnozo.captainTsumbasa.R;
import net.melnozo.captainTsumbasa.utils.DownloadService;
import net.melnozo.captainTsumbasa.utils.GlobalUtils;

import org.apache.commons.lang3.StringUtils;

public class DlProgress extends Dialog {

    private final Context context;
    /**
     * thumb is built once in the constructor from the video id and is only passed on to the player
     * that openCancel starts.
     */
    private final String dlid, thumb;

    private TextView textSize, textProgress, textPercent, textFinished, tvTitle;
    private Button cancel;
    private ProgressBar progress;
    /**
     * uri is set only by a broadcast whose state is STATUS_SUCCESSFUL; title shows the default
     * text until the first matching broadcast replaces it.
     */
    private String uri, state = DownloadService.STATUS_PENDING, title = "Download Info";
    private Resources res;
    /**
     * 0 means no request id has arrived yet; openCancel sends no stop intent in that case.
     */
    private long reqid = 0;
    private GlobalUtils globalUtils;
    private final boolean isAudio;

    public DlProgress(@NonNull Context context, String dlid, String ytid, boolean isAudio) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        this.dlid = dlid;
        this.isAudio = isAudio;
        thumb = "https://i.ytimg.com/vi/" + ytid + "/mqdefault.jpg";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dl_progress);
        // res is kept for the receiver, which needs it for the "open" label and the error toast.
        res = context.getResources();

        globalUtils = new GlobalUtils(context);
        progress = (ProgressBar) findViewById(R.id.progress);
        textFinished = (TextView) findViewById(R.id.textFinished);
        textPercent = (TextView) findViewById(R.id.textPercent);
        textSize = (TextView) findViewById(R.id.textSize);
        textProgress = (TextView) findViewById(R.id.textProgress);
        Button hide = (Button) findViewById(R.id.hide);
        cancel = (Button) findViewById(R.id.cancel);

        // The cancel button doubles as the open button after success; the fields openCancel reads
        // are still set after dismiss, so the order is harmless.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                openCancel();
            }
        });

        // Hide only closes the dialog and sends nothing to DownloadService.
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(title);
        progress.setProgress(0);
        // state starts as STATUS_PENDING, so that text shows until a broadcast arrives.
        textProgress.setText(state);
    }

    /**
     * The receiver listens while the dialog is shown: from onStart, after onCreate has found the
     * views, to onStop, which dismiss calls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so each show and dismiss adds and removes the
        // receiver once.
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Chosen by state: success opens the file, any other state stops the request if a reqid is
     * known.
     */
    private void openCancel() {
        if (StringUtils.equals(state, DownloadService.STATUS_SUCCESSFUL)) {
            if (isAudio) {
                Intent intent = new Intent(context, MusicPlayer.class);
                intent.putExtra("audioUrl", uri);
                intent.putExtra("audioTitle", title);
                intent.putExtra("audioThumb", thumb);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, MoviePlayer.class);
                intent.putExtra("videoUrl", uri);
                // isUri true makes MoviePlayer pass videoUrl through Uri.parse instead of using it
                // as a plain string.
                intent.putExtra("isUri", true);
                intent.putExtra("videoTitle", title);
                intent.putExtra("videoThumb", thumb);
                context.startActivity(intent);
            }
        } else {
            if (reqid != 0) {
                Intent intent = new Intent(context, DownloadService.class);
                intent.setAction(DownloadService.DOWNLOAD_STOP);
                intent.putExtra("dlid", dlid);
                intent.putExtra("reqid", reqid);
                context.startService(intent);
            }
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    String dwlid = intent.getStringExtra("dlid");
                    // Broadcasts for other downloads are ignored; StringUtils.equals also copes
                    // with a missing dlid extra.
                    if (StringUtils.equals(dlid, dwlid)) {
                        // Each matching intent overwrites the fields; a missing long or int extra
                        // reads as 0.
                        reqid = intent.getLongExtra("reqid", 0);
                        title = intent.getStringExtra("title");
                        state = intent.getStringExtra("state");
                        String msg = intent.getStringExtra("msg");
                        long size = intent.getLongExtra("size", 0);
                        long finished = intent.getLongExtra("finished", 0);
                        int percent = intent.getIntExtra("percent", 0);

                        tvTitle.setText(title);
                        progress.setProgress(percent);
                        textSize.setText(globalUtils.readableFileSize(size));
                        textProgress.setText(state);
                        textPercent.setText(percent+"%");
                        textFinished.setText(globalUtils.readableFileSize(finished));
                        // Only on success is the button relabelled and the file uri stored for
                        // openCancel.
                        if (StringUtils.equals(state, DownloadService.STATUS_SUCCESSFUL)) {
                            cancel.setText(res.getString(R.string.open));
                            uri = intent.getStringExtra("uri");
                        }
                        // A failure shows msg in a toast but leaves the dialog open, and cancel
                        // can still send a stop for the stored reqid.
                        if (StringUtils.equals(state, DownloadService.STATUS_FAILED)) {
                            Toast.makeText(context, res.getString(R.string.general_error, msg), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    /**
     * The four actions are all handled alike by the receiver; only the dlid match matters.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadService.DOWNLOAD_UPDATE);
        intentFilter.addAction(DownloadService.DOWNLOAD_STOP);
        intentFilter.addAction(DownloadService.DOWNLOAD_START);
        intentFilter.addAction(DownloadService.DOWNLOAD_FINISH);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
