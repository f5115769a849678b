/*
 * Shows a dialog for one stream of a video, offering to play it in MoviePlayer or download it
 * through DownloadService. Each click first calls googleLibs.showInterstitial(); only when that
 * returns false does the dialog close and act, so a click that shows an ad leaves the dialog open
 * with nothing started. The download path builds a dlid from ytId and itag and passes the same
 * value to both DownloadService and DlProgress, which uses it to pick out broadcasts for this
 * download.
 */
package net.melnozo.captainTsumbasa.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.melnozo.captainTsumbasa.R;
import net.melnozo.captainTsumbasa.utils.DownloadService;
import net.melnozo.captainTsumbasa.utils.GoogleLibs;

import org.apache.commons.lang3.StringUtils;

public class MenuVideo extends Dialog {

    private final Context context;
    private final Activity activity;
    private final String ytId, videoTitle, dataUrl, mimeType, codec, itag, ext;
    private final GoogleLibs googleLibs;

    public MenuVideo(@NonNull Context context, String ytId, String title, String ext, String dataUrl, String itag, String mimeType, String codec, GoogleLibs googleLibs) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        this.ytId = ytId;
        this.videoTitle = title;
        this.ext = ext;
        this.dataUrl = dataUrl;
        this.itag = itag;
        this.mimeType = mimeType;
        this.codec = codec;
        this.googleLibs = googleLibs;
        // The cast means the context must be an Activity, or construction throws
        // ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_video);

        TextView title = (TextView) findViewById(R.id.title);
        RelativeLayout contentDownload = (RelativeLayout) findViewById(R.id.contentDownload);
        RelativeLayout contentPlay = (RelativeLayout) findViewById(R.id.contentPlay);
        // Example: title "Clip", itag "22", mimeType "video/mp4", codec "avc1" gives "Clip" then a
        // second line "22 video/mp4 avc1".
        title.setText(videoTitle+"\n"+itag+" "+mimeType+" "+codec);
        // An mp3 stream is offered for download only; the play row is hidden.
        if (StringUtils.equals(ext, "mp3")) {
            contentPlay.setVisibility(View.GONE);
        }
        contentPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!googleLibs.showInterstitial()) {
                    dismiss();
                    // The thumbnail URL is built from ytId and handed to MoviePlayer for its
                    // background.
                    String thumb = "https://i.ytimg.com/vi/" + ytId + "/mqdefault.jpg";
                    Intent intent = new Intent(context, MoviePlayer.class);
                    intent.putExtra("videoUrl", dataUrl);
                    intent.putExtra("videoThumb", thumb);
                    intent.putExtra("videoTitle", videoTitle);
                    context.startActivity(intent);
                    // No isUri extra is sent, so MoviePlayer treats dataUrl as a plain string
                    // source.
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            }
        });
        contentDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!googleLibs.showInterstitial()) {
                    dismiss();
                    // Example: ytId "abc", itag "140", ext "mp3" give filename "abc_140.mp3" and
                    // dlid "abc_140".
                    String filename = ytId+"_"+itag+"."+ext;
                    String dlid = ytId+"_"+itag;
                    // desc joins dlid, itag, mimeType, codec and the package name, separated by
                    // spaces.
                    String desc = dlid+" "+itag+" "+mimeType+" "+codec+" "+context.getApplicationContext().getPackageName();
                    Intent intent = new Intent(context, DownloadService.class);
                    intent.setAction(DownloadService.DOWNLOAD_START);
                    intent.putExtra("ytId", ytId);
                    intent.putExtra("dlid", dlid);
                    intent.putExtra("url", dataUrl);
                    intent.putExtra("title", videoTitle);
                    intent.putExtra("desc", desc);
                    intent.putExtra("filename", filename);
                    context.startService(intent);
                    // isAudio is true for mp3, so DlProgress later opens MusicPlayer instead of
                    // MoviePlayer.
                    DlProgress dlProgress = new DlProgress(context, dlid, ytId, StringUtils.equals(ext, "mp3"));
                    dlProgress.show();
                }
            }
        });
    }
}
