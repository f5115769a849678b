/*
 * Streams one audio URL passed in the intent extras, with the thumbnail blurred as a backdrop and
 * circle-cropped in front, and a MediaController for play, pause and seek. onCreate builds the
 * player and controller and reads the extras. setThumb then settles the background image,
 * downloading it when a thumbnail URL is given, before preparePlayer starts asynchronous
 * preparation; onPrepared starts playback and shows the controller. Back, Up or completion may
 * first show an interstitial ad; otherwise finishPlaying releases the player and nulls the shared
 * mediaPlayer field, which the thumbnail callback, showAds and finishPlaying check before use.
 */
package net.melnozo.captainTsumbasa.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;

import java.io.IOException;

import net.melnozo.captainTsumbasa.R;
import net.melnozo.captainTsumbasa.utils.GoogleLibs;
import net.melnozo.captainTsumbasa.utils.SmartBitmap;

/**
 * Implements MediaPlayerControl itself, so the controller's buttons act on mediaPlayer through the
 * forwarding methods below, while the listener interfaces route the player's events back here.
 */
public class MusicPlayer extends AppCompatActivity implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaController.MediaPlayerControl {

    private Context context;
    private Resources res;

    private ImageView backgroundImage;
    private LinearLayout mediaContent;
    private ImageView trackImage;
    private TextView trackName;
    private ProgressBar progressBar;
    /**
     * Set to null by finishPlaying after release; code that can run after that point checks for
     * null first.
     */
    private MediaPlayer mediaPlayer;
    private MediaController controller;
    private GoogleLibs googleLibs;
    private ActionBar actionBar;

    /**
     * Holds the last percentage from onBufferingUpdate, and stays 0 until the first update
     * arrives.
     */
    private int bufferPercent = 0;
    /**
     * Set only in onPrepared; finishPlaying and showAds only stop or pause a player that has
     * reached that point.
     */
    private boolean isPrepared = false;
    /**
     * Read once in onCreate, but used later by preparePlayer, which may run only after the
     * thumbnail download completes.
     */
    private String audioUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);

        context     = this;
        res         = this.getResources();

        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        mediaContent    = (LinearLayout) findViewById(R.id.mediaContent);
        trackImage      = (ImageView) findViewById(R.id.trackImage);
        trackName       = (TextView) findViewById(R.id.trackName);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        progressBar     = (ProgressBar) findViewById(R.id.progressBar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        controller = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // The controller window takes key events while it is shown, so the activity's
                // onBackPressed never sees Back then. It is caught here instead: finishPlaying
                // hides the controller and releases the player, and the activity closes without
                // offering an ad. The key-up that follows finds no player.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    finishPlaying();
                    finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };

        // The banner is loaded at once, and the interstitial is loaded early so it may be ready
        // when showInterstitial is called on Back, Up or completion.
        googleLibs = new GoogleLibs(this);
        googleLibs.setBanner(adView, AdSize.BANNER);
        googleLibs.loadInterstitial();

        Intent intent = getIntent();
        if (intent != null) {

            audioUrl = intent.getStringExtra("audioUrl");
            // A missing or empty URL makes playerError finish the activity, and the return skips
            // the thumbnail and player setup, so preparePlayer never runs without a URL.
            if (audioUrl == null || audioUrl.isEmpty()) {
                playerError(res.getString(R.string.general_error, "audioUrl null"));
                return;
            }

            // The bundled default image shows right away; setThumb sets it again before any
            // download starts.
            setUI(getBitmapLogo());

            String audioThumb = intent.getStringExtra("audioThumb");
            String audioTitle = intent.getStringExtra("audioTitle");

            setInfo(audioTitle);
            setThumb(audioThumb);

        }
        else {
            playerError(res.getString(R.string.general_error, "intent null"));
        }
    }

    /**
     * A null or empty title hides the text view and leaves the action bar title unchanged.
     */
    private void setInfo(String title) {
        if (title == null || title.isEmpty()) {
            // Media content info
            trackName.setVisibility(View.GONE);
        }
        else {
            // Media content info
            trackName.setText(title);

            // ActionBar info
            actionBar.setTitle(title);
        }
    }

    /**
     * Playback is only prepared after the background is settled. Without a thumbnail that happens
     * at once; otherwise it waits for the download, and a null bitmap keeps the default image.
     * A player released while the download ran (Back) is not prepared.
     */
    private void setThumb(String thumbUrl) {
        if (thumbUrl == null || thumbUrl.isEmpty()) {
            setUI(getBitmapLogo());
            preparePlayer();
        }
        else {
            setUI(getBitmapLogo());
            SmartBitmap smartBitmap = new SmartBitmap(context, thumbUrl, new SmartBitmap.onResponse() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    if (bitmap != null) {
                        setUI(bitmap);
                    }
                    if (mediaPlayer != null) {
                        preparePlayer();
                    }
                }
            });
            smartBitmap.execute();
        }
    }

    /**
     * setDataSource must be called only once per player, and only before prepare. An IOException
     * closes the player with an error message.
     */
    private void preparePlayer() {
        try {
            // The stream type is chosen after setDataSource and before prepareAsync, the point by
            // which it must be set.
            mediaPlayer.setDataSource(this, Uri.parse(audioUrl));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; onPrepared or onError reports the outcome, and the
            // progress bar stays visible until onPrepared hides it.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            playerError(res.getString(R.string.general_error, "Unknow Error"));
        }
    }

    /**
     * Any touch that reaches the activity shows the controller with timeout 0, so it stays until
     * hidden; an exception from show is printed and the touch is still consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            controller.show(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * These methods forward straight to mediaPlayer; the controller only gets this activity as its
     * player in onPrepared.
     */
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
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // The controller reads this for its secondary progress.
        return bufferPercent;
    }

    /**
     * All three capabilities are always reported, so the controller enables its pause, rewind and
     * fast-forward buttons.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    // Implement MediaPlayer.OnBufferingUpdateListener callback
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    // Implement MediaPlayer.OnCompletionListener callback listener
    @Override
    public void onCompletion(MediaPlayer mp) {
        // If an interstitial is shown, the activity stays open and keeps the player; otherwise the
        // player is released and the activity closes.
        if (!googleLibs.showInterstitial()) {
            finishPlaying();
            finish();
        }
    }

    // Implement MediaPlayer.OnErrorListener callback
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String msg = null;
        // extra is checked before what, so a known detail code wins. Example: what
        // MEDIA_ERROR_SERVER_DIED with extra MEDIA_ERROR_IO shows the I/O message.
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            msg = res.getString(R.string.media_error_io);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            msg = res.getString(R.string.media_error_malformed);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            msg = res.getString(R.string.media_error_not_valid_for_progressive_playback);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = res.getString(R.string.media_error_server_died);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            msg = res.getString(R.string.media_error_timed_out);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            msg = res.getString(R.string.media_error_unsupported);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            msg = res.getString(R.string.media_error_unknown);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
            // MEDIA_ERROR_SYSTEM comes in extra, like the details above; a code that matches no
            // branch gives no message and the activity stays open.
            msg = res.getString(R.string.media_error_2147483648);
        }
        else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // The server's death and an unknown error come in what, with no detail in extra.
            msg = res.getString(R.string.media_error_server_died);
        }
        else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            msg = res.getString(R.string.media_error_unknown);
        }
        if (msg != null) {
            playerError(msg);
        }
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    // Implement MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);
        // The controller is bound to this activity and anchored to the media content only now,
        // after preparation, so its buttons reach mediaPlayer once it can play.
        controller.setMediaPlayer(this);
        controller.setAnchorView(mediaContent);
        controller.setEnabled(true);
        mp.start();
        // Set after start, so from here on finishPlaying will stop a playing player and showAds
        // may pause it for an ad.
        isPrepared = true;
        try {
            controller.show(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // System onBackPressed
    @Override
    public void onBackPressed() {
        // When showAds shows an ad, playback is paused and the activity stays open; otherwise the
        // player is released before finish.
        if (!showAds()) {
            finishPlaying();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                if (!showAds()) {
                    finishPlaying();
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void playerError(String msg) {
        // Shows msg as a long toast and finishes; the player is then released by onDestroy through
        // finishPlaying.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // finishPlaying checks mediaPlayer for null, so it also runs here when Back, Up or
        // completion has already released the player.
        finishPlaying();
    }

    public void setUI(Bitmap bitmap) {
        // On KitKat and later the background is the RenderScript blur at radius 25, the largest
        // the blur intrinsic accepts; earlier versions show the bitmap unblurred.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bitmap newBitmap = blurImage(bitmap, 25);
            backgroundImage.setImageBitmap(newBitmap);
        }
        else {
            backgroundImage.setImageBitmap(bitmap);
        }
        // The fade runs from full to half opacity over 1000 ms, and setFillAfter keeps the
        // background at 50 percent afterwards.
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        backgroundImage.startAnimation(alpha);

        trackImage.setImageBitmap(circleCrop(bitmap));
        // Palette generates asynchronously; onGenerated takes the muted colour, or black when
        // there is none, for the action bar, and a 90 percent alpha copy for the status and
        // navigation bars.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            public void onGenerated(Palette palette) {
                int defaultColor = ContextCompat.getColor(context, android.R.color.black);
                int mutedColor = palette.getMutedColor(defaultColor);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    trackName.setTextAppearance(android.R.style.TextAppearance_Material_Large_Inverse);
                } else {
                    trackName.setTextAppearance(context, android.R.style.TextAppearance_Large_Inverse);
                }

                // Example: an opaque muted colour has alpha 255, so the bars get round(255 × 0.9)
                // = 230 with the same red, green and blue.
                int alpha = Math.round(Color.alpha(mutedColor) * 0.9f);
                int transparentMutedColor = Color.argb(alpha, Color.red(mutedColor), Color.green(mutedColor), Color.blue(mutedColor));

                actionBar.setBackgroundDrawable(new ColorDrawable(mutedColor));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(transparentMutedColor);
                    getWindow().setNavigationBarColor(transparentMutedColor);
                }
            }
        });
    }

    public Bitmap getBitmapLogo() {
        // Decoded fresh on each call; it is the first background and the fallback when no
        // thumbnail is given or the download yields null.
        return BitmapFactory.decodeResource(res, R.drawable.default_background);
    }

    private Bitmap blurImage (Bitmap bmp, float radius) {
        // The output is a new ARGB_8888 bitmap the size of bmp, and U8_4 is four 8-bit channels to
        // match it; the RenderScript context is created and destroyed on each call.
        final Bitmap blurredBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(this);
        Allocation in = Allocation.createFromBitmap(rs, bmp);
        Allocation out = Allocation.createFromBitmap(rs, blurredBmp);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blur.setInput(in);
        blur.setRadius(radius);
        blur.forEach(out);
        out.copyTo(blurredBmp);
        rs.destroy();
        return blurredBmp;
    }

    public Bitmap circleCrop(Bitmap bitmap) {
        // An antialiased circle is drawn on a transparent bitmap, then SRC_IN keeps the source
        // pixels only inside it. Example: a 200×100 bitmap gets a circle of radius 100 centred at
        // (100, 50), cut off at the top and bottom edges.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
            bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    private void finishPlaying() {
        // The controller is hidden first, so its window does not outlive the activity.
        if (controller != null && controller.isShowing()) {
            controller.hide();
        }
        if (mediaPlayer != null) {
            // Only a prepared, playing player is stopped and reset; release is then called on the
            // player in any state, and nulling the field marks it as gone for later callers.
            if (isPrepared && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private boolean showAds() {
        // showInterstitial is evaluated last, so an ad is tried only while playback is running; a
        // paused or unprepared player, or an ad that fails to show, returns false and the caller
        // finishes.
        if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying() && googleLibs.showInterstitial()) {
            mediaPlayer.pause();
            return true;
        }
        return false;
    }
}
