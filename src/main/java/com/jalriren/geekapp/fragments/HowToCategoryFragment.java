/*
 * Shows the list of how-to categories and opens HowToFragment filtered to the tapped category. The
 * fragment owns one list, categories, that its CategoryAdapter displays; parseCategories appends a
 * response's items to it and refreshAdapter makes the list view redraw. Data comes from a
 * GET_HOW_TOS_CAT response kept in FeatureCache when one exists and is younger than the expiry
 * setting. Otherwise it comes from CategoryTask, which posts a request on a background thread and
 * hands the reply to handleResponse on the main thread, where successful non-empty replies are
 * stored back in the cache.
 */
package com.jalriren.geekapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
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

import com.jalriren.geekapp.MainActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.adapter.CategoryAdapter;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.data.cache.FeatureCache;
import com.jalriren.geekapp.data.cache.TimedValue;
import com.jalriren.geekapp.ejb.beans.HowTosCategoryFeedDTO;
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

public class HowToCategoryFragment extends Fragment {
    private static final String TAG = HowToCategoryFragment.class.getSimpleName();

    // Progress Dialog
    private ProgressDialog progressDialog;

    private CategoryAdapter adapter;

    private ListView categoryList;

    /**
     * Created fresh in each onCreateView and handed to the adapter, so the adapter shows whatever
     * parseCategories appends here; items are only ever added to it.
     */
    private List<HowTosCategoryFeedDTO> categories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_howto_category, container, false);
        categoryList = (ListView) v.findViewById(R.id.list);
        progressDialog = new ProgressDialog(getActivity());
        categories = new ArrayList<HowTosCategoryFeedDTO>();
        adapter = new CategoryAdapter(getActivity(), categories);
        categoryList.setAdapter(adapter);
        this.getActivity().getActionBar().setTitle("Geek Stuffs");
        this.getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));
        this.getActivity().getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // A missing or expired entry starts a request; otherwise the stored response fills the
        // list before the view is returned. With an expiry setting of 300 seconds, an entry stored
        // 301000 ms ago is older than 300000 ms and is fetched again.
        if(FeatureCache.getCache().get(ApiFeature.GET_HOW_TOS_CAT) == null) {
            CategoryTask task = new CategoryTask();
            // The task's parameters are not read: fetchCategories takes the server URL from
            // resources, so this empty array and the URL passed below lead to the same request.
            task.execute(new String[0]);
        } else {
            TimedValue tv = FeatureCache.getCache().get(ApiFeature.GET_HOW_TOS_CAT);
            long now = System.currentTimeMillis();
            if (now - tv.getTimestamp() > Long.parseLong(getResources().getString(R.string.request_cache_expiry_time_in_seconds)) * 1000) {
                CategoryTask task = new CategoryTask();
                task.execute(new String[]{getResources().getString(R.string.server_url)});
            } else {
                handleResponse((GenericRespDTO)tv.getValue(),true);
            }
        }


        // Tapping a category renames the screen through MainActivity, which needs the host
        // activity to be a MainActivity, then replaces the content frame with a HowToFragment
        // whose arguments carry the category id as the long "catId"; the back stack entry lets
        // Back return here.
        categoryList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        HowTosCategoryFeedDTO dto = (HowTosCategoryFeedDTO) parent.getItemAtPosition(position);

                        ((MainActivity)HowToCategoryFragment.this.getActivity()).setTitle("Latest Geek Stuffs");
                        FragmentManager manager = HowToCategoryFragment.this.getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        HowToFragment howToFragment = new HowToFragment();
                        Bundle  catData = new Bundle();
                        catData.putLong("catId", dto.getId());
                        howToFragment.setArguments(catData);
                        transaction.replace(R.id.frame_container,howToFragment,
                                "HowTosFragmentTag");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Closes a spinner left open by a task that is still running, since onCategoriesLoaded
        // returns early once the fragment is detached.
        progressDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Parsing runs first so the categories list is filled before the adapter is notified; on
     * failure nothing is added, yet the adapter is still notified.
     */
    private void handleResponse(GenericRespDTO resp, boolean fromCache) {
        parseCategories(resp, fromCache);
        refreshAdapter();
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * A null response, a non-SUCCESS or null status, or a conversion error each show the common
     * error toast. The generic payload is rewritten to JSON by Jackson and read as a List through
     * a TypeToken, since a plain class literal cannot carry the element type. The shared
     * categories list is returned, and handleResponse ignores the return value.
     */
    private List<HowTosCategoryFeedDTO> parseCategories(GenericRespDTO resp, boolean fromCache) {
        List<HowTosCategoryFeedDTO> feedDTOList = null;

        if (resp != null) {
            String status = resp.getStatusCode();
            if (status != null && status.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())) {
                Gson gson = new Gson();
                ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();

                try {
                    Type listType = new TypeToken<List<HowTosCategoryFeedDTO>>() {
                    }.getType();
                    feedDTOList = gson.fromJson(ow.writeValueAsString(resp.getObj()), listType);
                    // An empty or null list is neither added nor cached and shows no error, so the
                    // screen stays empty and the next visit asks the server again.
                    if (feedDTOList != null && feedDTOList.size() > 0) {
                        categories.addAll(feedDTOList);
                        if(!fromCache) {
                            // Only fresh responses are stored, so showing a cached one leaves the
                            // existing entry in place.
                            FeatureCache.getCache().put(ApiFeature.GET_HOW_TOS_CAT, new TimedValue<GenericRespDTO>(resp));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // JSON error
                    Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
        }
        return categories;
    }

    /**
     * Raw AsyncTask: the result String is cast back in onPostExecute, and the dialog is shown and
     * closed only in the main-thread callbacks.
     */
    private class CategoryTask extends AsyncTask {
        GenericRespDTO response = null;
        Gson gson = new Gson();

        @Override
        protected void onPreExecute() {
            // Showing progress dialog before sending http request
            progressDialog.setMessage("Loading..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCategories((String[])params);
        }

        protected void onPostExecute(Object str) {
            onCategoriesLoaded((String)str);
        }

        /**
         * Returns null without a request when the fragment has already left its activity.
         */
        protected String fetchCategories(String... params) {
            Activity activity = HowToCategoryFragment.this.getActivity();
            if (activity == null) {
                return null;
            }
            SharedPreferences prefs = activity.getSharedPreferences(
                    PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);
            JsonHttpClient client = new JsonHttpClient();

            GenericDTO req = new GenericDTO();
            req.setFeature(ApiFeature.GET_HOW_TOS_CAT.getEndpoint());
            HowTosCategoryFeedDTO arg = new HowTosCategoryFeedDTO();
            // The request asks for page 0 of the categories.
            arg.setPageNo(0);
            req.setObj(arg);

            String json = gson.toJson(req);
            String serverURL = activity.getResources().getString(R.string.server_url);
            String jsonResp = client.postJson(serverURL, json, prefs.getString(PrefKey.USER_UUID.getKey(), null));
            return jsonResp;
        }

        /**
         * Runs on the main thread after the request, with null when fetchCategories returned early
         * or no body came back; a null string parses to null, which leads to the common error.
         */
        protected void onCategoriesLoaded (String jsonResp) {
            // A fragment that left its activity while this ran shows nothing; onDestroyView has
            // closed its dialog.
            if (!isAdded()) {
                return;
            }
            // closing progress dialog
            progressDialog.dismiss();
            // A body that is not JSON, such as an error page, leaves resp null: the common error.
            GenericRespDTO resp = null;
            try {
                resp = gson.fromJson(jsonResp, GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
            }
            // fromCache false lets a successful, non-empty reply be cached.
            handleResponse(resp,false);
        }
    }
}
