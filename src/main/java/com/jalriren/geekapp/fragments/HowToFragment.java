/*
 * Shows a paged list of how-to items for one category. The items are fetched from the server, and
 * more are added as the user scrolls to the bottom. onCreateView wires the list, adapter and
 * listeners, then starts the page-0 fetch. Each fetch is a HowToFeedTask: its background step
 * posts a JSON request, and its main-thread step parses the reply and passes it to handleResponse,
 * which appends to feedItems. The scroll listener, the refresh listener and the task share
 * loading, pageNo and requestedPositions. Tapping a row may ask once for a rating or a share,
 * depending on the row's action status and stored preferences; otherwise it opens the detail
 * screen.
 */
package com.jalriren.geekapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import com.jalriren.geekapp.ExpHowToActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.adapter.HowToFeedItemAdapter;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PostAction;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.HowToFeedDataDTO;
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

public class HowToFragment extends Fragment {
    private static final String TAG = HowToFragment.class.getSimpleName();
    private ListView listView;
    private HowToFeedItemAdapter adapter;
    /**
     * Rows shown in the list and handed to the adapter. handleResponse appends each page and
     * onRefresh clears it, and refreshList follows each change.
     */
    private List<HowToFeedDataDTO> feedItems;
    SwipeRefreshLayout swipeRefresh = null;
    /**
     * True from a scroll-triggered fetch until its result is handled, so further scroll events at
     * the bottom start no other page. The first fetch and refresh fetches leave it unchanged.
     */
    private boolean loading = false;
    /**
     * Page requested most recently. It is 0 at start and after a refresh, and each
     * scroll-triggered fetch raises it by one.
     */
    private int pageNo = 0;
    SharedPreferences prefs = null;
    /**
     * Category sent with every request. It is 0 when the bundle has no catId.
     */
    private long categoryId;
    /**
     * Item counts at which the bottom was reached and a page was requested. Once a count is
     * recorded, that same bottom never asks again, even after loading clears, for example when a
     * page came back empty.
     */
    private List<Integer> requestedPositions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.activity_howtos, container, false);
        // The auth preference group that holds the rating and sharing flags read and written by
        // the click listener.
        prefs = getActivity().getSharedPreferences(PrefGroup.AUTH.getKey(), Activity.MODE_PRIVATE);
        try {
            // getArguments() returns null when the fragment was made without a bundle; the
            // resulting exception falls back to category 0.
            categoryId = getArguments().getLong("catId");
        } catch (Exception e) {
            categoryId = 0L;
        }
        requestedPositions = new ArrayList<Integer>();
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        // Shows the spinner for the page-0 fetch started below; handleResult hides it when the
        // reply is handled.
        swipeRefresh.post(new Runnable() {

            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);

            }
        });
        listView = (ListView) rootView.findViewById(R.id.list);

        feedItems = new ArrayList<HowToFeedDataDTO>();

        adapter = new HowToFeedItemAdapter(getActivity(), feedItems);

        listView.setAdapter(adapter);

        getActivity().getActionBar().setTitle("Geek Stuffs");
        getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));
        getActivity().getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Fetches page 0, since pageNo is still 0 here. Later pages come from the scroll listener.
        new HowToFeedTask().execute("" + pageNo);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                HowToFeedDataDTO feed = (HowToFeedDataDTO) parent.getItemAtPosition(position);
                // The rating prompt needs three things: the row asks for review, the stored
                // ENABLE_RATING_LOGIC string equals "true" in any case, and RATING_DONE is unset.
                // The flag is committed before the dialog shows, so the prompt appears at most
                // once whichever button is pressed. Later taps on such rows fall through to the
                // detail screen.
                if (feed.getActionStatus() == PostAction.ASK_FOR_REVIEW.getValue() && prefs.getString(PrefKey.ENABLE_RATING_LOGIC.getKey(), "false").equalsIgnoreCase("true") && !prefs.getBoolean(PrefKey.RATING_DONE.getKey(), false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(PrefKey.RATING_DONE.getKey(), true);
                    editor.commit();
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle("Please value our efforts")
                            .setMessage(getResources().getString(R.string.rate_us_message))
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = getActivity().getPackageName();
                                    // The market: link opens the store app; if no activity handles
                                    // it, the web store address is opened instead.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }

                            })
                            .setNegativeButton("No", null)
                            .show();
                } else if (feed.getActionStatus() == PostAction.ASK_FOR_SHARING.getValue() && prefs.getString(PrefKey.ENABLE_SHARING_LOGIC.getKey(), "false").equalsIgnoreCase("true") && !prefs.getBoolean(PrefKey.SHARING_DONE.getKey(), false)) {
                    // Unlike the rating prompt, SHARING_DONE is set only inside the Yes handler,
                    // so choosing No lets the prompt return on the next tap of a row that asks for
                    // sharing.
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle("Please value our efforts")
                            .setMessage(getResources().getString(R.string.share_us_message))
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(PrefKey.SHARING_DONE.getKey(), true);
                                    editor.commit();
                                    String appLink = "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "The Geek App - Ultimate Hack, News and Tutorial app for Geeks");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "Download The Geek App - Ultimate Hack, News and Tutorial app for Geeks. " + appLink);
                                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                                }

                            })
                            .setNegativeButton("No", null)
                            .show();
                } else {
                    // Any other row opens the detail screen with the row's fields as extras; the
                    // ID is sent as a string.
                    Intent i = new Intent(getActivity(), ExpHowToActivity.class);
                    i.putExtra("ID", feed.getId() + "");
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
                // Fires when the last row is on screen. For example, first 5 plus visible 5 equals
                // total 10. The count 10 is then recorded, so the repeated scroll callbacks at
                // that same bottom make no second request. Once page 1 adds rows, the next bottom
                // is a new count such as 20.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !loading && !requestedPositions.contains(firstVisibleItem + visibleItemCount)) {
                    requestedPositions.add(firstVisibleItem + visibleItemCount);
                    pageNo++;
                    loading = true;
                    swipeRefresh.setRefreshing(true);
                    new HowToFeedTask().execute("" + pageNo);
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("MainActivity", "onRefresh called from SwipeRefreshLayout");
                // Resets paging and the recorded positions before fetching page 0 so the list
                // refills from the start. The cleared list is redrawn at once, so the list view
                // never lays out rows that are gone.
                pageNo = 0;
                feedItems.clear();
                refreshList();
                requestedPositions.clear();
                new HowToFeedTask().execute("" + pageNo);
            }
        });
        return rootView;
    }

    @Override
    public void onStop() {
        // Any exception from hiding the spinner is ignored, so super.onStop always runs.
        try {
            swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Redraws the list from feedItems; every change to that list is followed by this call.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches one page off the main thread. The single string argument is the page number, parsed
     * back in fetchPage. Results are applied on the main thread in onPostExecute. fetchPage returns
     * null without a request when the fragment has already left its activity.
     */
    private class HowToFeedTask extends AsyncTask<String, Void, String> {
        /**
         * Set by the parse in handleResult. An AsyncTask instance executes only once, so it starts
         * null for every fetch.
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


        protected String fetchPage(String... params) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // The stored user UUID goes with the request; when none is stored, null is passed.
            SharedPreferences prefs = activity.getSharedPreferences(PrefGroup.AUTH.getKey(), Activity.MODE_PRIVATE);
            GenericDTO feedRequest = new GenericDTO();
            feedRequest.setFeature(ApiFeature.GET_HOW_TOS.getEndpoint());
            HowToFeedDataDTO howtoFeedData = new HowToFeedDataDTO();
            howtoFeedData.setCategoryId(categoryId);
            // params[0] is the page string built by the caller, for example "2" for the third
            // page.
            howtoFeedData.setPageNo(Integer.parseInt(params[0]));
            feedRequest.setObj(howtoFeedData);
            String jsonObject = gson.toJson(feedRequest);
            JsonHttpClient client = new JsonHttpClient();
            return client.postJson(activity.getResources().getString(R.string.server_url), jsonObject, prefs.getString(PrefKey.USER_UUID.getKey(), null));
        }

        /**
         * Runs on the main thread and ends the request in order. It clears loading and the spinner
         * on every outcome, errors included, so a new bottom can request again. handleResponse
         * then appends any items before the list is redrawn.
         */
        protected void handleResult(String result) {
            // A fragment that left its activity while this ran shows nothing.
            if (!isAdded()) {
                return;
            }
            // A null result parses to null, and a body that is not JSON, such as an error page,
            // leaves response null too; handleResponse reports it with the common error toast.
            try {
                response = gson.fromJson(result, GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
            }
            loading = false;
            swipeRefresh.setRefreshing(false);
            handleResponse(response);
            refreshList();
        }
    }

    /**
     * On a success status, adds the server's page to feedItems. A missing response or another
     * status shows the common error toast, and an empty page shows the no-more-items message.
     * Returns feedItems, which handleResult does not use.
     */
    private List<HowToFeedDataDTO> handleResponse(GenericRespDTO response) {
        if (response != null) {
            String statusCode = response.getStatusCode();
            if (statusCode != null && statusCode.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())) {
                Gson gson = new Gson();
                ObjectMapper mapper = new ObjectMapper();
                // The untyped obj payload is written to JSON text by Jackson, then read by Gson as
                // a List of HowToFeedDataDTO using the TypeToken below.
                ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
                try {

                    Type listType = new TypeToken<List<HowToFeedDataDTO>>() {
                    }.getType();

                    List<HowToFeedDataDTO> page = gson.fromJson(writer.writeValueAsString(response.getObj()), listType);
                    // An empty or null page means the list has ended. pageNo was still raised, and
                    // the recorded position keeps this bottom from asking again.
                    if (page != null && page.size() > 0) {
                        feedItems.addAll(page);
                    } else {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.no_more_items), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // A failure in either conversion adds nothing and shows the common error.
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
        return feedItems;
    }
}
