package net.melnozo.captainTsumbasa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdSize;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melnozo.captainTsumbasa.R;
import net.melnozo.captainTsumbasa.utils.Cipher;
import net.melnozo.captainTsumbasa.utils.GoogleLibs;
import net.melnozo.captainTsumbasa.utils.YtConn;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the formats of one video, opened with the extras encrypted_id and title: the watch page's
 * stream map and the mp3 links of yt-download.org. A tapped format opens MenuVideo.
 */
public class ViewVideo extends AppCompatActivity {
    /**
     * Group 1 is the number after /mp3/, which becomes the format's itag. The character class ends
     * a link at a quote, whitespace or angle bracket in the page.
     */
    private static final Pattern MP3_LINK = Pattern.compile("https://www\\.yt-download\\.org/download/[^\"'\\s<>]*/mp3/(\\d+)/[^\"'\\s<>]*");

    private Context context;
    private String ytId, videoTitle;
    private GoogleLibs googleLibs;
    private Cipher cipher;
    private CircularProgressBar progressBar;
    private LinearLayout info;
    private SimpleAdapter adapter;
    private final ArrayList<HashMap<String, String>> formats = new ArrayList<>();
    /**
     * Counts requests still open. It is changed only in onStart and onFinish, which both run on
     * the main thread.
     */
    private int pending = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_video);
        context = this;
        cipher = new Cipher(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        ytId = intent.getStringExtra("encrypted_id");
        videoTitle = intent.getStringExtra("title");
        setTitle(videoTitle);
        ((TextView) findViewById(R.id.title)).setText(videoTitle);

        Glide.with(this)
                .load("https://i.ytimg.com/vi/" + ytId + "/mqdefault.jpg")
                .placeholder(R.drawable.default_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into((ImageView) findViewById(R.id.thumb));

        googleLibs = new GoogleLibs(this);
        googleLibs.setBanner((LinearLayout) findViewById(R.id.adView), AdSize.BANNER);

        progressBar = (CircularProgressBar) findViewById(R.id.progressBar);
        info = (LinearLayout) findViewById(R.id.info);

        ListView formatList = (ListView) findViewById(R.id.formatList);
        adapter = new SimpleAdapter(this, formats, android.R.layout.simple_list_item_2,
                new String[]{"label", "detail"}, new int[]{android.R.id.text1, android.R.id.text2});
        formatList.setAdapter(adapter);
        formatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes formats directly because the adapter shows that same list with
                // no header rows.
                HashMap<String, String> format = formats.get(position);
                new MenuVideo(context, ytId, videoTitle, format.get("ext"), format.get("dataUrl"),
                        format.get("itag"), format.get("mimeType"), format.get("codec"), googleLibs).show();
            }
        });

        // Both requests run at once and may answer in either order. Each appends to the same
        // formats list.
        request("https://m.youtube.com/watch?ajax=1&layout=mobile&tsp=1&utcoffset=420&v=" + ytId, "m.youtube.com", false);
        request("https://www.yt-download.org/api-console/audio/" + ytId, "www.yt-download.org", true);
    }

    private void request(String url, String host, final boolean mp3) {
        new YtConn(this, url, host, new YtConn.Response() {
            @Override
            public void onStart() {
                pending++;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(String data) {
                if (data != null) {
                    if (mp3) {
                        parseMp3(data);
                    } else if (data.length() > 4) {
                        // As with the search, the first four characters come before the JSON.
                        parseStreamMap(data.substring(4));
                    }
                    adapter.notifyDataSetChanged();
                }
                // A failed request, with null data, still counts down. The spinner therefore hides
                // once both have answered.
                if (--pending == 0) {
                    progressBar.setVisibility(View.GONE);
                    // The empty message shows only when both answers are in and neither gave a
                    // format.
                    info.setVisibility(formats.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        }).execute();
    }

    /**
     * Each comma-separated entry is URL-encoded: itag, url, type and, for a signed address, s with
     * sp (the parameter's name, "signature" when absent).
     */
    private void parseStreamMap(String data) {
        try {
            // A missing key throws JSONException before any video format is added. mp3 formats
            // from the other request are kept.
            String streamMap = new JSONObject(data).getJSONObject("content").getJSONObject("swfcfg")
                    .getJSONObject("args").getString("url_encoded_fmt_stream_map");
            // Entries are split on raw commas before decoding. Commas inside a value, such as
            // between codecs, are still percent-encoded at this point and stay in the value.
            for (String entry : streamMap.split(",")) {
                HashMap<String, String> params = new HashMap<>();
                for (String pair : entry.split("&")) {
                    int equals = pair.indexOf('=');
                    // equals > 0 skips pairs that have no '=' or an empty name.
                    if (equals > 0) {
                        // Pairs are split on & before decoding, so an encoded & or = inside url
                        // stays part of its value.
                        params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "utf-8"));
                    }
                }
                String type = params.get("type");
                // Entries without url or type have nothing to play or label, so they are left out.
                if (params.get("url") == null || type == null) {
                    continue;
                }
                // For example, type video/mp4; codecs="avc1.42001E, mp4a.40.2" gives mimeType
                // video/mp4, ext mp4 and codec avc1.42001E, mp4a.40.2.
                String mimeType = StringUtils.substringBefore(type, ";").trim();
                String dataUrl = params.get("url");
                // For a signed address, the deciphered s is appended under the name held in sp.
                if (params.get("s") != null) {
                    String sp = params.get("sp") != null ? params.get("sp") : "signature";
                    dataUrl += "&" + sp + "=" + cipher.signature(params.get("s"));
                }
                addFormat(StringUtils.substringAfter(mimeType, "/"), params.get("itag"), mimeType,
                        StringUtils.substringBetween(type, "codecs=\"", "\""), dataUrl);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void parseMp3(String html) {
        Matcher matcher = MP3_LINK.matcher(html);
        // Every match on the page becomes one row. For example, .../mp3/320/7f3a gives itag 320
        // and the label "mp3 320". A link that appears twice is listed twice.
        while (matcher.find()) {
            addFormat("mp3", matcher.group(1), "audio/mpeg", "mp3", matcher.group());
        }
    }

    private void addFormat(String ext, String itag, String mimeType, String codec, String dataUrl) {
        HashMap<String, String> format = new HashMap<>();
        format.put("ext", ext);
        format.put("itag", itag);
        format.put("mimeType", mimeType);
        format.put("codec", codec);
        format.put("dataUrl", dataUrl);
        // label and detail are the two lines the adapter binds to text1 and text2.
        format.put("label", ext + " " + itag);
        format.put("detail", mimeType + " " + codec);
        formats.add(format);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
