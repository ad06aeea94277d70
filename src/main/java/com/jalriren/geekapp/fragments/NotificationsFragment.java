/*
 * Loads the notification feed from the server and shows it in a pull-to-refresh list. onCreateView
 * builds the list over the notifications field and starts NotificationsLoadTask for page 0, and a
 * swipe clears that list and starts another task. The task posts the request off the UI thread,
 * then handleResult parses the reply, appendNotifications adds its rows to that same list, and the
 * adapter is told to redraw. Tapping a row opens GeneralNotificationActivity with the row's fields
 * as intent extras.
 */
package com.jalriren.geekapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriren.geekapp.GeneralNotificationActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.adapter.NotifFeedAdapter;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.NotifDataDTO;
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

public class NotificationsFragment extends Fragment {

    private static final String TAG = NotificationsFragment.class.getSimpleName();
    private ListView listView;
    private NotifFeedAdapter adapter;
    private List<NotifDataDTO> notifications;
    /**
     * Set spinning when the view is created and stopped by handleResult once a load ends, with or
     * without a usable reply.
     */
    SwipeRefreshLayout swipeRefreshLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_notifications, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        // The spinner is posted to the view's queue rather than set during inflation, so it runs
        // after the layout has been returned and attached.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);

            }
        });

        listView = (ListView) rootView.findViewById(R.id.list);
        // Created once per view and never reassigned; later loads and the swipe handler change its
        // contents in place.
        notifications = new ArrayList<NotifDataDTO>();
        adapter = new NotifFeedAdapter(getActivity(), notifications);
        listView.setAdapter(adapter);

        getActivity().getActionBar().setTitle("Notifications");
        // Green action bar with a transparent drawable as icon, so no icon is drawn beside the
        // title.
        getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));
        getActivity().getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));


        // The page number travels as a string because the task's parameter type is String;
        // fetchNotifications parses it back to 0.
        new NotificationsLoadTask().execute("0");


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row object is cast to NotifDataDTO, the element type of the list handed to
                // the adapter.
                NotifDataDTO notification = (NotifDataDTO) parent.getItemAtPosition(position);
                Intent intent  = new Intent(getActivity(), GeneralNotificationActivity.class);
                intent.putExtra("NAME",notification.getHeading());
                intent.putExtra("TIME",notification.getCreatedDate());
                intent.putExtra("FEED_IMAGE",notification.getImageURL());
                intent.putExtra("DATA_URL","");
                intent.putExtra("DESC",notification.getDesc());
                intent.putExtra("SHOW_BUTTON",notification.getShowButton());
                intent.putExtra("BUTTON_TEXT",notification.getButtonText());
                intent.putExtra("BUTTON_LINK",notification.getButtonLink());
                intent.putExtra("BUTTON_BACKUP_LINK",notification.getBackupButtonLink());
                startActivity(intent);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 0 refills the list from the start, so the old rows go first.
                notifications.clear();
                refreshList();
                new NotificationsLoadTask().execute("0");
            }
        });

        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    private void refreshList() {
        // Every change to notifications has to be followed by this call on the UI thread so the
        // ListView re-reads the list.
        adapter.notifyDataSetChanged();
    }
    /**
     * Adds the rows of a successful reply to notifications and returns that same list, which
     * handleResult ignores. A missing reply, a status other than SUCCESS (compared ignoring case)
     * or an exception during conversion shows the common error toast and leaves the list
     * unchanged. A null or empty row list shows the no-more-items toast instead.
     */
    private List<NotifDataDTO> appendNotifications(GenericRespDTO genResponse) {
        String responseJson = null;

        if (genResponse == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
            return notifications;
        }

        String responseCode = genResponse.getStatusCode();
        if (responseCode == null || !responseCode.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
            return notifications;
        }

        Gson gson = new Gson();

        // The reply's obj is written back to JSON with Jackson and read again by Gson with a
        // TypeToken, so the elements come out as NotifDataDTO objects. Pretty printing only adds
        // whitespace and does not change the parse.
        ObjectWriter writer = new ObjectMapper().writer().withDefaultPrettyPrinter();
        try {
            Type listType = new TypeToken<List<NotifDataDTO>>() {
            }.getType();

            responseJson = writer.writeValueAsString(genResponse.getObj());
            List<NotifDataDTO> respList = gson.fromJson(responseJson, listType);

            if (respList == null || respList.size() <= 0) {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_more_items), Toast.LENGTH_LONG).show();
                return notifications;
            }
            // Rows are appended only after the whole list has parsed, so an exception before this
            // point leaves the list as it was.
            notifications.addAll(respList);


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
        }

        return notifications;
    }
    /**
     * Each load makes a new task, and its response field holds the parsed reply of that single
     * run.
     */
    private class NotificationsLoadTask extends AsyncTask<String, Void, String> {
        GenericRespDTO response = null;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(String... params) {
            return fetchNotifications(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        /**
         * Returns null without a request when the fragment has already left its activity.
         */
        protected String fetchNotifications(String... params) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            SharedPreferences prefs = activity.getSharedPreferences(PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);

            GenericDTO feedDTO = new GenericDTO();
            feedDTO.setFeature(ApiFeature.GET_NOTIFICATIONS.getEndpoint());

            NotifDataDTO notifDataDTO = new NotifDataDTO();
            // params[0] has to be a decimal page number string; this fragment only passes "0".
            notifDataDTO.setPageNo(Integer.parseInt(params[0]));
            feedDTO.setObj(notifDataDTO);

            String jsonToServer = gson.toJson(feedDTO);
            JsonHttpClient client = new JsonHttpClient();
            // The body goes to the server_url resource with the USER_UUID from the AUTH
            // preferences as the third argument, or null when none is stored.
            String jsonResponse = client.postJson(activity.getResources().getString(R.string.server_url), jsonToServer, prefs.getString(PrefKey.USER_UUID.getKey(), null));
            return jsonResponse;
        }

        /**
         * Gson returns null for a null response string, and a body that is not JSON, such as an
         * error page, leaves the response null too; appendNotifications turns that into the error
         * toast. The spinner is stopped before parsing, so it also stops on errors. A fragment that
         * left its activity while the task ran shows nothing.
         */
        protected void handleResult(String jsonResponse) {
            if (!isAdded()) {
                return;
            }
            try {
                response = gson.fromJson(jsonResponse, GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
            }
            swipeRefreshLayout.setRefreshing(false);
            appendNotifications(response);
            refreshList();
        }
    }
}
