/*
 * Shows video rows and interleaved banner ad rows in a RecyclerView, backed by one JSONArray of
 * row objects. insertItem skips repeated IDs and appends an ad marker row whenever the row count
 * reaches a multiple of eight. clear drops both the rows and the ID list. Binding checks each
 * row's item_type: ad rows show only the banner container, while video rows fill title and
 * duration from nested runs arrays, load a thumbnail built from encrypted_id, and open ViewVideo
 * on tap unless googleLibs.showInterstitial returns true.
 */
package net.melnozo.captainTsumbasa.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;

import net.melnozo.captainTsumbasa.R;
import net.melnozo.captainTsumbasa.activity.ViewVideo;
import net.melnozo.captainTsumbasa.utils.GoogleLibs;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterVideoList extends RecyclerView.Adapter<AdapterVideoList.ViewHolder>{
    private final Context context;
    private final Activity activity;
    /**
     * Rows in display order, so an adapter position is an index here; holds both video objects and
     * the {"item_type":"ads"} markers, and clear replaces it rather than emptying it.
     */
    private JSONArray jsonData;
    /**
     * IDs of every video inserted since the last clear, used only to reject duplicates; ad rows
     * add nothing here, so its size lags behind jsonData's length.
     */
    private final ArrayList<String> listID;
    private final GoogleLibs googleLibs;

    /**
     * The context must be an Activity, because it is cast here for the slide transition after
     * ViewVideo starts; any other Context throws ClassCastException.
     */
    public AdapterVideoList(Context context, GoogleLibs googleLibs){
        this.context    = context;
        this.googleLibs = googleLibs;
        activity            = (Activity) context;
        listID  = new ArrayList<>();
        jsonData= new JSONArray();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_video_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try{
            JSONObject json = jsonData.getJSONObject(position);

            // Ad marker rows carry no other keys, so this check has to come before encrypted_id is
            // read.
            if(StringUtils.equals(json.getString("item_type"),"ads")){
                holder.content.setVisibility(View.GONE);
                holder.bannerads.setVisibility(View.VISIBLE);
                // Holders are recycled between ad and video rows, so a listener left from a video
                // row would otherwise open that video from an ad.
                holder.cardView.setOnClickListener(null);
                // Empties the container before bannerList is handed it, so a rebound holder does
                // not keep the previous banner's views.
                holder.bannerads.removeAllViews();
                googleLibs.bannerList(holder.bannerads, AdSize.MEDIUM_RECTANGLE);

            }else {
                holder.content.setVisibility(View.VISIBLE);
                holder.bannerads.setVisibility(View.GONE);
                // A recycled holder still shows the previous row's title and duration until a
                // found one replaces them.
                holder.title.setText("");
                holder.duration.setText("");

                final String encrypted_id = json.getString("encrypted_id");
                String titleText = "";
                // Only the first entry of title.runs is read; titleText stays empty when any level
                // is missing or null, and that empty string is then passed as the title extra.
                if(json.has("title") && !json.isNull("title")){
                    JSONObject title = json.getJSONObject("title");
                    if(title.has("runs") && !title.isNull("runs")){
                        JSONObject runsObj = title.getJSONArray("runs").getJSONObject(0);
                        if(runsObj.has("text") && !runsObj.isNull("text")){
                            titleText = runsObj.getString("text");
                            holder.title.setText(titleText);
                        }
                    }
                }

                final String thumb_url = "https://i.ytimg.com/vi/"+encrypted_id+"/mqdefault.jpg";

                if(json.has("length") && !json.isNull("length")){
                    JSONObject length = json.getJSONObject("length");
                    if(length.has("runs") && !length.isNull("runs")){
                        JSONObject runsObj = length.getJSONArray("runs").getJSONObject(0);
                        if(runsObj.has("text") && !runsObj.isNull("text")){
                            String text = runsObj.getString("text");
                            holder.duration.setText(text);
                        }
                    }
                }


                /** load thumbnail **/
                Glide.with(context)
                        .load(thumb_url)
                        .placeholder(R.drawable.default_icon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            // Hides the duration badge when the thumbnail fails to load; returning
                            // false leaves Glide's own failure handling in place.
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                holder.duration.setVisibility(View.GONE);
                                return false;
                            }

                            // Shows the duration again on success, undoing a hide left on a
                            // recycled holder; false lets Glide still set the image on the view.
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                holder.duration.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(holder.thumb);

                // The anonymous listener can only capture effectively final locals, and titleText
                // is reassigned above.
                final String finalTitleText = titleText;
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open the video only if no interstitial ad was shown
                        if(!googleLibs.showInterstitial()){
                            Intent intent = new Intent(context,ViewVideo.class);
                            intent.putExtra("encrypted_id",encrypted_id);
                            intent.putExtra("title",finalTitleText);
                            context.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slid_in,R.anim.slid_out);
                        }
                    }
                });
            }


        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonData.length();
    }

    public void insertItem(JSONObject data,String id){
        // Null, empty and already seen IDs are ignored entirely, so they add neither a row nor an
        // ad marker.
        if(id != null && !id.isEmpty() && !listID.contains(id)){
            int position = jsonData.length();
            jsonData.put(data);
            notifyItemInserted(position);
            listID.add(id);

            // Checked after the video is appended. Example: 8 videos give length 8, so an ad goes
            // at index 8 (length 9); seven more videos give length 16 and an ad at index 16, so
            // after the first ad one follows every seventh video.
            if(jsonData.length() % 8 == 0){
                try {
                    JSONObject json = new JSONObject();
                    json.put("item_type","ads");
                    int adposition = jsonData.length();
                    jsonData.put(json);
                    notifyItemInserted(adposition);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both collections are reset together, because a leftover ID would keep that video from being
     * inserted again.
     */
    public void clear(){
        listID.clear();
        jsonData= new JSONArray();
        notifyDataSetChanged();
    }

    /**
     * Each holder inflates both layouts; onBindViewHolder toggles content and bannerads visibility
     * per row instead of using separate view types.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView duration;
        private final RelativeLayout content;
        private final LinearLayout bannerads;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView    = (CardView) itemView.findViewById(R.id.cardView);
            bannerads   = (LinearLayout) itemView.findViewById(R.id.bannerads);

            /** content **/
            content     = (RelativeLayout) itemView.findViewById(R.id.content);
            thumb       = (ImageView) itemView.findViewById(R.id.thumb);
            title       = (TextView) itemView.findViewById(R.id.title);
            duration    = (TextView) itemView.findViewById(R.id.duration);
        }
    }
}
