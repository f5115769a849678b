/*
 * Plays one video named by an intent extra on a SurfaceView under a MediaController, over a
 * blurred background made from the thumbnail. onCreate reads the extras and draws the UI; the data
 * source is set only when surfaceCreated first fires, and prepareAsync then leads to onPrepared,
 * which sizes the surface, starts playback, sets isPrepared and unlocks rotation.
 * onConfigurationChanged resizes from the stored video size between fullscreen landscape and
 * portrait. Back, home and completion try an interstitial first and exit only when none is shown;
 * finishPlaying releases and nulls the player, which the control methods check.
 */
package net.melnozo.captainTsumbasa.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.IOException;

import net.melnozo.captainTsumbasa.R;
import net.melnozo.captainTsumbasa.utils.GlobalUtils;
import net.melnozo.captainTsumbasa.utils.GoogleLibs;
import net.melnozo.captainTsumbasa.utils.SmartBitmap;

public class MoviePlayer extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl {
    private SurfaceView vidSurface;
    private SurfaceHolder vidHolder;
    private Context context;
    private Resources res;
    private MediaPlayer mediaPlayer;
    private MediaController controller;
    private CircularProgressBar progressBar;
    private ImageView backgroundImage;
    private ActionBar actionBar;
    private Window window;
    /**
     * isPrepared turns true in onPrepared and gates rotation handling, ads and stop/reset;
     * hasSource turns true once setDataSource succeeds; isUri picks how videoUrl is given to
     * setDataSource.
     */
    private boolean isPrepared = false, isUri, hasSource = false;
    private ViewGroup.LayoutParams videoLayout;
    /**
     * videoWidth and videoHeight come from the player in onPrepared; screenWidth is read once in
     * onCreate and is the base for both orientations; bufferPercent is 0 until onBufferingUpdate
     * first reports.
     */
    private int videoWidth, videoHeight, screenWidth, bufferPercent = 0;
    private GoogleLibs googleLibs;
    private LinearLayout adView;
    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_player);
        context = this;
        res = getResources();
        window = getWindow();
        final GlobalUtils globalUtils = new GlobalUtils(this);

        vidSurface = (SurfaceView) findViewById(R.id.surfView);
        vidHolder = vidSurface.getHolder();
        // Registering the callback is what starts playback: surfaceCreated calls preparePlayer.
        vidHolder.addCallback(this);
        screenWidth = globalUtils.getScreenWidth();

        // Keeps the display on while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        progressBar  = (CircularProgressBar) findViewById(R.id.progressBar);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        controller = new MediaController(this);

        // Rotation is locked to portrait until onPrepared unlocks it; the user-portrait constant
        // exists only from JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // googleLibs is created only inside this branch, together with the banner and a
            // preloaded interstitial.
            adView = (LinearLayout) findViewById(R.id.adView);
            googleLibs = new GoogleLibs(context);
            googleLibs.setBanner(adView, AdSize.BANNER);
            googleLibs.loadInterstitial();

            videoUrl = intent.getStringExtra("videoUrl");
            // A null or empty url shows the error toast and finishes before any UI or source is
            // set.
            if (videoUrl == null || videoUrl.isEmpty()) {
                playerError(res.getString(R.string.general_error, "videoUrl null"));
            } else {
                isUri = intent.getBooleanExtra("isUri", false);
                // The bundled logo is drawn first and replaced once the thumbnail arrives.
                setUI(getBitmapLogo());

                String videoThumb = intent.getStringExtra("videoThumb");
                String videoTitle = intent.getStringExtra("videoTitle");
                setInfo(videoTitle);
                setThumb(videoThumb);
            }
        } else {
            playerError(res.getString(R.string.general_error, "intent null"));
        }
    }

    private void setInfo(String videoTitle) {
        if (videoTitle != null && !videoTitle.isEmpty()) {
            actionBar.setTitle(videoTitle);
        }
    }

    private void setThumb(String videoThumb) {
        if (videoThumb != null && !videoThumb.isEmpty()) {
            // SmartBitmap hands its result to onComplete; a null bitmap falls back to the logo so
            // the background is always set.
            SmartBitmap smartBitmap = new SmartBitmap(this, videoThumb, new SmartBitmap.onResponse() {
                @Override
                public void onComplete(Bitmap output) {
                    if (output != null) {
                        setUI(output);
                    } else {
                        setUI(getBitmapLogo());
                    }
                }
            });
            smartBitmap.execute();
        } else {
            setUI(getBitmapLogo());
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch shows the controller unless it is already up or the activity is finishing;
        // returning false leaves the event unconsumed.
        if (!controller.isShowing() && !isFinishing()) {
            controller.show();
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // If an interstitial is shown, the activity stays open after playback ends.
        if (!googleLibs.showInterstitial()) {
            finishPlaying();
            finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String msg = null;
        // The detail in `extra` is mapped first; the server's death and an unknown error come in
        // `what`. Codes not listed leave msg null, and the activity stays open without a message.
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            msg = res.getString(R.string.media_error_io);
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            msg = res.getString(R.string.media_error_malformed);
        } else if (extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            msg = res.getString(R.string.media_error_not_valid_for_progressive_playback);
        } else if (extra == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = res.getString(R.string.media_error_server_died);
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            msg = res.getString(R.string.media_error_timed_out);
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            msg = res.getString(R.string.media_error_unsupported);
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            msg = res.getString(R.string.media_error_unknown);
        } else if (extra == Integer.MIN_VALUE) {
            // An extra of Integer.MIN_VALUE has its own string resource.
            msg = res.getString(R.string.media_error_2147483648);
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = res.getString(R.string.media_error_server_died);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            msg = res.getString(R.string.media_error_unknown);
        }
        if (msg != null) {
            playerError(msg);
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        videoLayout = vidSurface.getLayoutParams();
        videoLayout.width = screenWidth;
        // Height keeps the video's aspect ratio at full screen width; e.g. 1280x720 on a 1080 wide
        // screen gives 720/1280*1080 = 607.5, cast to 607.
        videoLayout.height = (int) (((float)videoHeight/(float)videoWidth)*screenWidth);
        vidSurface.setLayoutParams(videoLayout);
        // The controller drives playback through this activity's MediaPlayerControl methods, which
        // forward to mediaPlayer.
        controller.setMediaPlayer(this);
        controller.setAnchorView(vidSurface);
        controller.setEnabled(true);
        mediaPlayer.start();
        isPrepared = true;
        // Rotation is allowed only now, once the video size needed by onConfigurationChanged is
        // known.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Handler delayRun = new Handler();
        // show is posted to run later on the main thread and is skipped if the activity is
        // finishing or destroyed by then.
        delayRun.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    controller.show();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface is made again each time the activity comes back to the front. The data
        // source is set once, so a later surface is only handed to the player.
        if (hasSource) {
            mediaPlayer.setDisplay(vidHolder);
        } else {
            preparePlayer();
        }
    }

    /**
     * The display is attached before the source is set; hasSource is set only after setDataSource
     * returns, and an IOException shows a toast and finishes.
     */
    private void preparePlayer() {
        try {
            mediaPlayer.setDisplay(vidHolder);
            if (isUri) {
                // isUri true routes the string through Uri.parse with this context, the form
                // DlProgress sends for a finished download.
                mediaPlayer.setDataSource(this, Uri.parse(videoUrl));
            } else {
                mediaPlayer.setDataSource(videoUrl);
            }
            hasSource = true;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            playerError(res.getString(R.string.general_error, "Unknow Error"));
        }
    }

    /**
     * Sizing is done in onPrepared and onConfigurationChanged, not here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // After finishPlaying nulls the player, the controller's queries get 0 or false.
        return mediaPlayer!=null?mediaPlayer.getDuration():0;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer!=null?mediaPlayer.getCurrentPosition():0;
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer!=null&&mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Returns the last buffering percent reported, not a value read from the player.
        return bufferPercent;
    }

    @Override
    public boolean canPause() {
        // Pause and both seek directions are allowed whenever a player exists.
        return mediaPlayer!=null;
    }

    @Override
    public boolean canSeekBackward() {
        return mediaPlayer!=null;
    }

    @Override
    public boolean canSeekForward() {
        return mediaPlayer!=null;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer!=null?mediaPlayer.getAudioSessionId():0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through the same ad check and exit as back.
                if (!showAds()) {
                    finishPlaying();
                    finish();
                }
                result=true;
                break;
            default:
                result=super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (!showAds()) {
            finishPlaying();
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before onPrepared, sizes are unknown and rotation is locked anyway, so nothing changes.
        if (isPrepared) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                actionBar.hide();
                adView.setVisibility(View.GONE);
                // In landscape the old screen width becomes the height; e.g. 1280x720 with
                // screenWidth 1080 gives 1080 * 1.7778 = 1920 wide.
                float videoProportion = (float) videoWidth / (float) videoHeight;
                videoLayout.height = screenWidth;
                videoLayout.width = (int) (screenWidth * videoProportion);
                vidSurface.setLayoutParams(videoLayout);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                actionBar.show();
                adView.setVisibility(View.VISIBLE);
                videoLayout.width = screenWidth;
                // Portrait restores the same full-width sizing as onPrepared.
                videoLayout.height = (int)(((float)videoHeight/(float)videoWidth)*screenWidth);
                vidSurface.setLayoutParams(videoLayout);
            }
        }
    }

    public Bitmap getBitmapLogo() {
        // Decodes the bundled default background, used whenever no thumbnail is available.
        return BitmapFactory.decodeResource(res, R.drawable.default_background);
    }

    public void setUI(Bitmap output) {
        // Blur runs only on KITKAT and above; 25 is the largest radius ScriptIntrinsicBlur
        // accepts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bitmap blurredBitmap = blurImage(output, 25f);
            backgroundImage.setImageBitmap(blurredBitmap);
        } else {
            backgroundImage.setImageBitmap(output);
        }
        // Fades the background to half opacity over one second and keeps it there.
        AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        backgroundImage.startAnimation(alpha);
        Palette.from(output).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                // Muted color from the image, black if none; the action bar gets it at full alpha,
                // the bars at 90%, e.g. alpha 255 becomes round(229.5) = 230.
                int rgb = palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black));
                int color = Color.argb(Math.round(Color.alpha(rgb) * 0.9f), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
                actionBar.setBackgroundDrawable(new ColorDrawable(rgb));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(color);
                    window.setNavigationBarColor(color);
                }
            }
        });
    }

    private Bitmap blurImage(Bitmap input, float radius) {
        // Output matches the input size in ARGB_8888; the RenderScript context is destroyed once
        // the result is copied out.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript renderScript = RenderScript.create(this);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, input);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, output);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setInput(tmpIn);
        blur.setRadius(radius);
        blur.forEach(tmpOut);
        tmpOut.copyTo(output);
        renderScript.destroy();
        return output;
    }

    /**
     * Each error path shows the message and finishes; the player is released later in onDestroy.
     */
    public void playerError(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finishPlaying();
        finish();
    }

    private void finishPlaying() {
        // Hides the controller, stops and resets only a prepared, playing player, then always
        // releases it; setting it to null makes a second call, as from onDestroy after back, do
        // nothing.
        if (controller != null && controller.isShowing()) {
            controller.hide();
        }
        if (mediaPlayer != null) {
            if (isPrepared) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * An ad is tried only while prepared video is playing; if one shows, playback pauses and the
     * caller does not exit, otherwise the caller exits at once.
     */
    private boolean showAds() {
        boolean show = false;
        if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying()) {
            if (googleLibs.showInterstitial()) {
                mediaPlayer.pause();
                show = true;
            }
        }
        return show;
    }
}
