/*
 * Shows the paged news list. It loads page 0 on creation and the next page each time the user
 * scrolls to a new bottom of the list. A NewsFeedTask posts each page request off the main thread.
 * Then, on the main thread, handleResponse appends the parsed reply to newsItems before the list
 * is redrawn. The scroll listener, the refresh listener and the task share loading, pageNo and
 * requestedPositions, which together keep one bottom from asking for a page twice. Tapping a row
 * opens the news detail screen with that row's fields.
 */
package com.jalriren.geekapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriren.geekapp.ExpNewsActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.adapter.NewsFeedItemAdapter;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.NewsFeedDataDTO;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.jalriren.geekapp.network.dto.GenericDTO;
import com.jalriren.geekapp.network.dto.GenericRespDTO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class NewsFragment extends Fragment {
    private static final String TAG = NewsFragment.class.getSimpleName();
    private ListView listView;
    private NewsFeedItemAdapter adapter;
    /**
     * Rows handed to the adapter. handleResponse appends to it, onRefresh clears it, and
     * refreshList follows each change.
     */
    private List<NewsFeedDataDTO> newsItems;
    SwipeRefreshLayout swipeRefresh = null;
    /**
     * Set by a scroll-triggered fetch and cleared when any result is handled; while true, the
     * bottom of the list requests nothing.
     */
    private boolean loading = false;
    /**
     * Last page requested. It starts at 0, returns to 0 on refresh and rises by one per
     * scroll-triggered fetch.
     */
    private int pageNo = 0;
    /**
     * Item counts whose bottom has already asked for a page; onRefresh empties it.
     */
    private List<Integer> requestedPositions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.activity_news, container, false);
        requestedPositions = new ArrayList<Integer>();
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        // Shows the spinner for the first fetch; handleResult turns it off.
        swipeRefresh.post(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);

            }
        });
        listView = (ListView) rootView.findViewById(R.id.list);

        newsItems = new ArrayList<NewsFeedDataDTO>();

        adapter = new NewsFeedItemAdapter(getActivity(), newsItems);

        listView.setAdapter(adapter);

        getActivity().getActionBar().setTitle("News");
        getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));
        getActivity().getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Page 0 request; the scroll listener asks for later pages.
        new NewsFeedTask().execute("" + pageNo);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                NewsFeedDataDTO feed = (NewsFeedDataDTO) parent.getItemAtPosition(position);

                // Unlike the how-to list, no ID extra is passed; the detail screen gets heading,
                // text, image, links and button settings.
                Intent i = new Intent(getActivity(), ExpNewsActivity.class);
                i.putExtra("NAME", feed.getHeading());
                i.putExtra("DESC", feed.getDesc());
                i.putExtra("TIME", feed
                        .getCreatedDate());
                i.putExtra("FEED_IMAGE", feed
                        .getImageURL());
                i.putExtra("DATA_URL", feed.getContentURL());
                i.putExtra("TOTAL_VIEWS", feed.getTotalViews());
                i.putExtra("SHOW_BUTTON", feed.getShowButton());
                i.putExtra("BUTTON_TEXT", feed.getButtonText());
                i.putExtra("BUTTON_LINK", feed.getButtonLink());
                i.putExtra("BUTTON_BACKUP_LINK", feed.getBackupButtonLink());
                startActivity(i);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                System.out.println(firstVisibleItem + "|" + visibleItemCount + "|" + totalItemCount + "|" + loading);
                // Example: with 6 rows from row 4 on screen out of 10, 4 + 6 == 10, so page 1 is
                // requested and 10 is recorded. Further callbacks at 10 are ignored until the list
                // grows or is refreshed.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !loading && !requestedPositions.contains(firstVisibleItem + visibleItemCount)) {
                    requestedPositions.add(firstVisibleItem + visibleItemCount);
                    pageNo++;
                    loading = true;
                    swipeRefresh.setRefreshing(true);
                    new NewsFeedTask().execute("" + pageNo);
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("MainActivity", "onRefresh called from SwipeRefreshLayout");
                // Starts over from page 0 with no recorded positions. The cleared list is redrawn
                // at once, so the list view never lays out rows that are gone.
                pageNo = 0;
                newsItems.clear();
                refreshList();
                requestedPositions.clear();
                new NewsFeedTask().execute("" + pageNo);
            }
        });
        return rootView;
    }

    @Override
    public void onStop() {
        try {
            // Any failure here is ignored so super.onStop still runs.
            swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Redraws the list from newsItems.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches one news page: doInBackground posts the request and onPostExecute applies the reply
     * on the main thread. The single argument is the page number as a string.
     */
    private class NewsFeedTask extends AsyncTask<String, Void, String> {
        /**
         * Filled by the parse in handleResult. Each task instance runs once, so it starts null per
         * fetch.
         */
        GenericRespDTO response = null;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }


        /**
         * Returns null without a request when the fragment has already left its activity.
         */
        protected String fetchPage(String... params) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // The stored user UUID is sent with the request, or null when absent.
            SharedPreferences prefs = activity.getSharedPreferences(PrefGroup.AUTH.getKey(), Activity.MODE_PRIVATE);
            GenericDTO feedRequest = new GenericDTO();
            feedRequest.setFeature(ApiFeature.GET_NEWS.getEndpoint());
            NewsFeedDataDTO newsFeedData = new NewsFeedDataDTO();
            // Parses the caller's page string, such as "1" for the second page. No category is set
            // for news.
            newsFeedData.setPageNo(Integer.parseInt(params[0]));
            feedRequest.setObj(newsFeedData);
            String jsonObject = gson.toJson(feedRequest);
            JsonHttpClient client = new JsonHttpClient();
            return client.postJson(activity.getResources().getString(R.string.server_url), jsonObject, prefs.getString(PrefKey.USER_UUID.getKey(), null));
        }

        protected void handleResult(String result) {
            // A fragment that left its activity while this ran shows nothing.
            if (!isAdded()) {
                return;
            }
            // A null result parses to null, and a body that is not JSON, such as an error page,
            // leaves response null too; handleResponse reports it as an error.
            try {
                response = gson.fromJson(result, GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
            }
            // Cleared on every outcome so that a later new bottom can fetch again.
            loading = false;
            swipeRefresh.setRefreshing(false);
            handleResponse(response);
            refreshList();
        }
    }

    /**
     * Appends a successful page to newsItems. Any other outcome shows the common error toast, and
     * an empty page shows no-more-items. The returned list is not used by handleResult.
     */
    private List<NewsFeedDataDTO> handleResponse(GenericRespDTO response) {
        if (response != null) {
            String statusCode = response.getStatusCode();
            if (statusCode != null && statusCode.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())) {
                Gson gson = new Gson();
                ObjectMapper mapper = new ObjectMapper();
                // Jackson turns the untyped payload into JSON text, and Gson reads it back as a
                // List of NewsFeedDataDTO using the TypeToken.
                ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
                try {

                    Type listType = new TypeToken<List<NewsFeedDataDTO>>() {
                    }.getType();

                    List<NewsFeedDataDTO> page = gson.fromJson(writer.writeValueAsString(response.getObj()), listType);
                    // A null or empty page adds nothing. Its bottom is already recorded, so
                    // scrolling there does not request again.
                    if (page != null && page.size() > 0) {
                        newsItems.addAll(page);
                    } else {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.no_more_items), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // A failed conversion leaves newsItems unchanged and shows the common error.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
        }
        return newsItems;
    }
}
