/*
 * Loads mobile YouTube search results for a fixed query, page by page, into an AdapterVideoList
 * inside a swipe-to-refresh RecyclerView. getYtData builds a first-page URL when it holds no
 * continuation tokens and a continuation URL otherwise, then runs it through YtConn. onFinish
 * skips a prefix and hands the text to parseYtJson, which sends video entries to parseJsonVideo
 * and stores the next tokens. Scrolling to the end fetches another page when loadmore is set and
 * no request is running. A swipe cancels the last request, drops the tokens and reloads from the
 * first page.
 */
package net.melnozo.captainTsumbasa.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.melnozo.captainTsumbasa.R;
import net.melnozo.captainTsumbasa.adapter.AdapterVideoList;
import net.melnozo.captainTsumbasa.utils.GoogleLibs;
import net.melnozo.captainTsumbasa.utils.YtConn;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentVideoList extends Fragment{
    private LinearLayout info;
    private TextView textinfo;
    private CircularProgressBar progressBar;
    /**
     * Read only in onCreateView when the adapter is built, so setGoogleLibs must be called before
     * the view is created.
     */
    private GoogleLibs googleLibs;
    private Resources res;
    private LinearLayoutManager linear;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AdapterVideoList adapter;
    private YtConn ytConn;
    private String uploaded;
    /**
     * True only while the last parsed page held a next_continuation_data entry; it gates
     * scroll-triggered loading so the final page stops further requests.
     */
    private boolean loadmore = false;
    /**
     * Set in onStart and cleared in onFinish, so the scroll listener cannot start a second request
     * while one is running.
     */
    private boolean onLoading = false;
    /**
     * Set by a swipe and consumed in parseJsonVideo, so the old rows stay on screen until the new
     * first page's contents arrive.
     */
    private boolean refresh = false;

    /**
     * The two tokens are used as a pair: if either is null or empty, getYtData falls back to the
     * first-page URL.
     */
    private String continuation         = null;
    private String click_tracking_params= null;

    /**
     * Uses plus signs for spaces because it is concatenated into the URL without encoding.
     */
    private String query = "captain+tsubasa+movie";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        res     = getResources();
        info    = (LinearLayout) view.findViewById(R.id.info);
        textinfo = (TextView) view.findViewById(R.id.textinfo);
        progressBar = (CircularProgressBar) view.findViewById(R.id.progressBar);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        linear  = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        adapter = new AdapterVideoList(getActivity(),googleLibs);
        recyclerView.setAdapter(adapter);
        // The fragment must be created with an arguments Bundle; this value goes into the
        // first-page URL unencoded.
        uploaded = getArguments().getString("uploaded");

        getYtData();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checked only when scrolling stops. Example: first visible 10, 5 children, 16
                // items gives 10 + 5 + 1 = 16 >= 16, so a page loads while one row is still below
                // the screen. The total includes ad rows.
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    int visibleItemCount = linear.getChildCount();
                    int totalItemCount = linear.getItemCount();
                    int pastVisibleItems = linear.findFirstVisibleItemPosition();

                    if( (pastVisibleItems + visibleItemCount) + 1 >= totalItemCount && loadmore && !onLoading){
                        getYtData();
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is dismissed at once; progressBar shows the loading instead,
                // from onStart.
                swipeRefreshLayout.setRefreshing(false);
                refresh  = true;
                // A page still loading would land first, take the refresh's clear and leave its
                // stale rows and tokens, so its request is dropped.
                if(ytConn != null) ytConn.cancel(true);
                // Clearing both tokens makes getYtData build the first-page URL.
                continuation = null;
                click_tracking_params = null;
                getYtData();
            }
        });

        return view;
    }

    private void getYtData(){
        String ytUrl = null;

        // Before any page, or after a refresh, the search URL with query and uploaded is used;
        // once a page has supplied tokens, both are URL-encoded into ctoken and itct.
        if(continuation == null || continuation.isEmpty() || click_tracking_params == null || click_tracking_params.isEmpty()){
            ytUrl = "https://m.youtube.com/results?ajax=1&layout=mobile&q="+query+"&search_type&tsp=1&uploaded="+uploaded+"&utcoffset=420";
        }else {
            try {
                String itct = URLEncoder.encode(click_tracking_params,"utf-8");
                String ctoken= URLEncoder.encode(continuation,"utf-8");
                ytUrl = "https://m.youtube.com/results?action_continuation=1&ajax=1&ctoken="+ctoken+"&itct="+itct+"&layout=mobile&tsp=1&utcoffset=420";

            } catch (UnsupportedEncodingException e) {
                // ytUrl then stays null and no request is made, so onLoading stays false and a
                // later scroll can try again.
                e.printStackTrace();
            }
        }


        if(ytUrl != null){
            // Kept in a field so a refresh can cancel it; each call replaces the reference, so
            // only the latest request is reachable.
            ytConn = new YtConn(getActivity(), ytUrl, "m.youtube.com", new YtConn.Response() {
                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                    onLoading = true;
                }

                @Override
                public void onFinish(String data) {
                    progressBar.setVisibility(View.GONE);
                    onLoading = false;
                    if (data != null && !data.isEmpty()) {
                        // The first four characters of the body are dropped so that the rest
                        // parses as a JSON object.
                        String ytData = data.substring(4);
                        parseYtJson(ytData);
                    }else {
                        // An empty response counts as an error only on the first page; on later
                        // pages the rows already shown stay.
                        if(continuation == null)setError(res.getString(R.string.novideo));
                    }

                }
            });
            ytConn.execute();
        }

    }

    private void parseYtJson(String data){
        try {
            JSONObject json = new JSONObject(data);
            if(json.has("content") && !json.isNull("content")){
                // Cleared as soon as a content object arrives, so if no next_continuation_data
                // entry is found below, no further page is requested.
                loadmore = false;
                JSONObject content = json.getJSONObject("content");
                // continuation_contents and search_results are parsed the same way: videos go to
                // parseJsonVideo first, then tokens are read from continuations. If several
                // entries are next_continuation_data, the last one's tokens win.
                if(content.has("continuation_contents") && !content.isNull("continuation_contents")){
                    JSONObject continuation_contents = content.getJSONObject("continuation_contents");
                    if(continuation_contents.has("contents") && !continuation_contents.isNull("contents")){
                        JSONArray contents = continuation_contents.getJSONArray("contents");
                        parseJsonVideo(contents);

                        if(continuation_contents.has("continuations") && !continuation_contents.isNull("continuations")){
                            JSONArray continuations = continuation_contents.getJSONArray("continuations");
                            for(int i = 0; i < continuations.length();i++){
                                JSONObject continuations_data = continuations.getJSONObject(i);
                                if(StringUtils.equals(continuations_data.getString("item_type"),"next_continuation_data")){
                                    click_tracking_params   = continuations_data.getString("click_tracking_params");
                                    continuation            = continuations_data.getString("continuation");
                                    loadmore = true;
                                }
                            }
                        }

                    }else {
                        if(continuation == null)setError(res.getString(R.string.novideo));
                    }
                }else if(content.has("search_results") && !content.isNull("search_results")){
                    JSONObject search_results = content.getJSONObject("search_results");
                    if(search_results.has("contents") && !search_results.isNull("contents")){
                        JSONArray contents = search_results.getJSONArray("contents");
                        parseJsonVideo(contents);

                        if(search_results.has("continuations") && !search_results.isNull("continuations")){
                            JSONArray continuations = search_results.getJSONArray("continuations");
                            for(int i = 0; i < continuations.length();i++){
                                JSONObject continuations_data = continuations.getJSONObject(i);
                                if(StringUtils.equals(continuations_data.getString("item_type"),"next_continuation_data")){
                                    click_tracking_params   = continuations_data.getString("click_tracking_params");
                                    continuation            = continuations_data.getString("continuation");
                                    loadmore = true;
                                }
                            }
                        }

                    }else {
                        if(continuation == null)setError(res.getString(R.string.novideo));
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
            // A malformed body shows the error only when no tokens are held and the list is empty,
            // so a bad later page leaves the list visible.
            if(continuation == null && adapter.getItemCount() == 0)setError(res.getString(R.string.novideo));
        }
    }

    private void parseJsonVideo(JSONArray contents){
        try {
            // Clearing here rather than in onRefresh keeps the previous rows until replacements
            // exist; refresh is reset so later pages append.
            if(refresh){
                adapter.clear();
                refresh = false;
            }

            for(int i = 0;i < contents.length();i++){
                JSONObject vidData = contents.getJSONObject(i);
                // Entries missing item_type or encrypted_id, and any type other than
                // compact_video, are skipped; insertItem drops duplicates.
                if(vidData.has("item_type") && !vidData.isNull("item_type") && vidData.has("encrypted_id") && !vidData.isNull("encrypted_id")){
                    String item_type        = vidData.getString("item_type");
                    String encrypted_id     = vidData.getString("encrypted_id");

                    if(StringUtils.equals(item_type,"compact_video")){
                        adapter.insertItem(vidData,encrypted_id);
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Hides the whole list area, including its swipe gesture, and shows the message in the info
     * panel instead.
     */
    private void setError(String msg){
        swipeRefreshLayout.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
    }

    public void setGoogleLibs(GoogleLibs googleLibs) {
        this.googleLibs = googleLibs;
    }

}
