/*
 * Fetches the VIP content feed once when the view is built and lists it, and tapping a row opens
 * ExpVIPActivity with the row's fields as extras. VipContentLoadTask shows a spinner dialog in
 * onPreExecute and posts the request off the UI thread. Back on the UI thread it closes the
 * dialog, parses the reply and passes it to handleResponse, which appends rows to vipContents and
 * tells the adapter to redraw. The dialog belongs to the fragment and is also dismissed in
 * onDestroyView, so it does not outlive the view when the fragment goes away mid-load.
 */
package com.jalriren.geekapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriren.geekapp.ExpVIPActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.adapter.VipContentAdapter;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.ejb.beans.VIPContentFeedDTO;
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

public class VipContentFragment extends Fragment {
    private static final String TAG = VipContentFragment.class.getSimpleName();
    private ListView listView;
    private VipContentAdapter adapter;
    private List<VIPContentFeedDTO> vipContents;
    /**
     * Created once per view in onCreateView, shown by the task, and dismissed by handleResult or
     * onDestroyView, whichever runs first.
     */
    private ProgressDialog progressDialog;
    /**
     * AUTH preferences loaded in onCreateView. The task looks the same group up again on its
     * background thread instead of reading this field.
     */
    SharedPreferences prefs = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vip_content_list, container, false);
        prefs = getActivity().getSharedPreferences(PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);

        listView = (ListView) rootView.findViewById(R.id.list);
        progressDialog = new ProgressDialog(getActivity());
        // Never reassigned; a load changes its contents in place, and refreshList then makes the
        // ListView re-read it.
        vipContents = new ArrayList<VIPContentFeedDTO>();
        adapter = new VipContentAdapter(getActivity(), vipContents);
        listView.setAdapter(adapter);

        getActivity().getActionBar().setTitle("VIP Zone");
        getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));

        getActivity().getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        VipContentLoadTask task = new VipContentLoadTask();
        // Starts the only load this fragment makes; there is no refresh gesture, so the list is
        // filled once per view.
        task.execute(new String[] { getResources().getString(R.string.server_url)});


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VIPContentFeedDTO feedDTO = (VIPContentFeedDTO) parent.getItemAtPosition(position);
                Intent intent  = new Intent(getActivity(), ExpVIPActivity.class);
                // The numeric id is made a String extra by concatenation with an empty string, so
                // the receiver has to read it as a String.
                intent.putExtra("ID",""+feedDTO.getId());
                intent.putExtra("NAME",feedDTO.getHeading());
                intent.putExtra("DESC",feedDTO.getDesc());
                intent.putExtra("TIME",feedDTO.getCreatedDate());
                intent.putExtra("FEED_IMAGE",feedDTO.getImageURL());
                intent.putExtra("DATA_URL",feedDTO.getContentURL());
                intent.putExtra("TOTAL_VIEWS",feedDTO.getTotalViews());
                intent.putExtra("SHOW_BUTTON",feedDTO.getShowButton());
                intent.putExtra("BUTTON_TEXT",feedDTO.getButtonText());
                intent.putExtra("BUTTON_LINK",feedDTO.getButtonLink());
                intent.putExtra("BUTTON_BACKUP_LINK",feedDTO.getBackupButtonLink());

                startActivity(intent);
            }
        });
        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Dismissing before super keeps a dialog from a running load off the screen once the view
        // is gone; dismiss also works on a dialog that has already closed.
        progressDialog.dismiss();
        super.onDestroyView();
    }
    /**
     * Appending and notifying run together on the UI thread, so the ListView never sees the list
     * change without a redraw.
     */
    private void handleResponse(GenericRespDTO genResponse, boolean refresh) {
        parseVipContents(genResponse, refresh);
        refreshList();
    }
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }
    /**
     * A null reply, a status other than SUCCESS (compared ignoring case) or an exception during
     * conversion shows the common error toast and leaves the list as it was. A null or empty row
     * list is ignored without any toast. Returns vipContents itself, and handleResponse ignores
     * it.
     */
    private List<VIPContentFeedDTO> parseVipContents(GenericRespDTO genResponse, boolean refresh) {
        String responseJson = null;

        if (genResponse == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
            return vipContents;
        }

        String responseCode = genResponse.getStatusCode();
        if (responseCode == null || !responseCode.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
            return vipContents;
        }

        Gson gson = new Gson();

        // The reply's obj is serialized back to JSON with Jackson and parsed by Gson with a
        // TypeToken so each element becomes a VIPContentFeedDTO; pretty printing adds only
        // whitespace.
        ObjectWriter writer = new ObjectMapper().writer().withDefaultPrettyPrinter();
        try {
            Type listType = new TypeToken<List<VIPContentFeedDTO>>() {
            }.getType();

            responseJson = writer.writeValueAsString(genResponse.getObj());
            List<VIPContentFeedDTO> respList = gson.fromJson(responseJson, listType);

            if (respList != null && respList.size() > 0) {
                vipContents.addAll(respList);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
        }
        return vipContents;
    }
    /**
     * A fresh task is made for the load, and response holds the parsed reply of that run only; it
     * stays null when parsing fails.
     */
    private class VipContentLoadTask extends AsyncTask<String, Void, String> {
        GenericRespDTO response = null;
        Gson gson = new Gson();

        @Override
        protected String doInBackground(String... params) {
            return fetchVipContents(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner is up before the request
            // starts.
            progressDialog.setMessage("Loading..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Returns null without a request when the fragment has already left its activity.
         */
        protected String fetchVipContents(String... params) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            SharedPreferences prefs = activity.getSharedPreferences(PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);

            GenericDTO feedDTO = new GenericDTO();
            feedDTO.setFeature(ApiFeature.GET_VIP_CONTENTS.getEndpoint());

            // No page number or other field is set on this object before it is sent.
            VIPContentFeedDTO obj = new VIPContentFeedDTO();
            feedDTO.setObj(obj);

            String jsonToServer = gson.toJson(feedDTO);
            JsonHttpClient client = new JsonHttpClient();
            // The USER_UUID from the AUTH preferences goes as the third argument, or null when
            // none is stored.
            String jsonResponse = client.postJson(activity.getResources().getString(R.string.server_url), jsonToServer, prefs.getString(PrefKey.USER_UUID.getKey(), null));
            return jsonResponse;
        }

        protected void handleResult(String jsonResponse) {
            // A fragment that left its activity while this ran shows nothing; onDestroyView has
            // closed its dialog.
            if (!isAdded()) {
                return;
            }
            // The dialog is dismissed first so it goes away even when parsing fails. A null
            // response string makes Gson return null, and a body that is not JSON, such as an
            // error page, leaves the response null too; parseVipContents reports it as an error.
            progressDialog.dismiss();
            try {
                response = gson.fromJson(jsonResponse, GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
            }
            handleResponse(response, false);

        }
    }
}
