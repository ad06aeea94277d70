/*
 * Builds the home screen: an auto-advancing image slider plus short lists of the latest news and
 * how-to posts, all filled from one GET_HOME_DATA response. onCreateView wires the views, then
 * either renders a response kept in FeatureCache or, when none is stored or it is older than the
 * configured expiry, starts HomeDataTask to post a request off the main thread. The task's reply
 * flows through onHomeDataLoaded into showHomeData. That method calls parseHomeData to check the
 * status, convert the payload and store a fresh response in the cache, then fills the slider and
 * both lists. Taps open the detail activities or the full list fragments, and some how-to items
 * instead show a rating or sharing prompt.
 */
package com.jalriren.geekapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriren.geekapp.ExpHowToActivity;
import com.jalriren.geekapp.ExpNewsActivity;
import com.jalriren.geekapp.R;
import com.jalriren.geekapp.adapter.HowToFeedAdapter;
import com.jalriren.geekapp.adapter.NewsFeedAdapter;
import com.jalriren.geekapp.constants.ApiFeature;
import com.jalriren.geekapp.constants.AppState;
import com.jalriren.geekapp.constants.PostAction;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.constants.ResponseStatus;
import com.jalriren.geekapp.data.cache.FeatureCache;
import com.jalriren.geekapp.data.cache.TimedValue;
import com.jalriren.geekapp.ejb.beans.HomeDataDTO;
import com.jalriren.geekapp.ejb.beans.HomeSliderDataDTO;
import com.jalriren.geekapp.ejb.beans.HowToFeedDataDTO;
import com.jalriren.geekapp.ejb.beans.NewsFeedDataDTO;
import com.jalriren.geekapp.network.JsonHttpClient;
import com.jalriren.geekapp.network.dto.GenericDTO;
import com.jalriren.geekapp.network.dto.GenericRespDTO;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class HomeFragment extends Fragment implements ViewPagerEx.OnPageChangeListener {
    

    private static final String TAG = HomeFragment.class.getSimpleName();

    // Progress Dialog
    private ProgressDialog progressDialog;

    /**
     * Recreated on every showHomeData call around that call's news list; the news click handler
     * reads rows back through it with getItemAtPosition.
     */
    private NewsFeedAdapter newsAdapter;

    private HowToFeedAdapter howToAdapter;

    /**
     * Configured once in onCreateView; showHomeData adds one TextSliderView per slide, and onStop
     * halts its timed cycling.
     */
    private SliderLayout slider;

    TextView latestNewsHeader = null;
    ListView latestNewsList = null;

    TextView latestHowToHeader = null;
    ListView latestHowToList = null;

    TextView latestNewsViewAll = null;
    TextView latestHowToViewAll = null;

    /**
     * Auth preferences, read by the how-to click handler for the rating and sharing switches and
     * written when a prompt's done flag is set.
     */
    SharedPreferences prefs = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_home, container, false);
        // The AUTH group holds both the user UUID sent with requests and the prompt flags used
        // below.
        prefs = this.getActivity().getSharedPreferences(PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);
        // The dialog is created here but shown only by HomeDataTask, so a render from the cache
        // never displays it.
        progressDialog = new ProgressDialog(getActivity());
        this.getActivity().getActionBar().setTitle("Home");
        this.getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#045F0E")));
        this.getActivity().getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        //INIT SLIDER
        slider = (SliderLayout)v.findViewById(R.id.slider);
        slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        slider.setCustomAnimation(new DescriptionAnimation());
        slider.setDuration(4000);
        // Registering this fragment routes page changes to the three OnPageChangeListener methods
        // below, of which only onPageSelected acts.
        slider.addOnPageChangeListener(this);

        latestNewsHeader = (TextView)v.findViewById(R.id.latestNewsHeader);
        latestNewsList = (ListView)v.findViewById(R.id.homeLatestNewsList);
        // Each news row opens ExpNewsActivity with the post's fields as extras; the keys match the
        // bundle each slide builds in showHomeData, so both entry points feed that activity the
        // same way.
        latestNewsList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        NewsFeedDataDTO dto = (NewsFeedDataDTO) parent.getItemAtPosition(position);
                       Intent intent = new Intent(HomeFragment.this.getActivity(), ExpNewsActivity.class);
                        intent.putExtra("NAME", dto.getHeading());
                        intent.putExtra("TIME", dto.getCreatedDate());
                        intent.putExtra("DESC", dto.getDesc());
                        intent.putExtra("FEED_IMAGE", dto.getImageURL());
                        intent.putExtra("DATA_URL", dto.getContentURL());
                        intent.putExtra("TOTAL_VIEWS",dto.getTotalViews());
                        intent.putExtra("SHOW_BUTTON", dto.getShowButton());
                        intent.putExtra("BUTTON_TEXT", dto.getButtonText());
                        intent.putExtra("BUTTON_LINK", dto.getButtonLink());
                        intent.putExtra("BUTTON_BACKUP_LINK", dto.getBackupButtonLink());
                        startActivity(intent);
                    }
                });
        latestHowToHeader = (TextView)v.findViewById(R.id.latestHowToHeader);
        latestHowToList = (ListView)v.findViewById(R.id.homeLatestHowToList);
        // How-to rows are checked in order for a rating prompt, then a sharing prompt, and
        // otherwise open ExpHowToActivity; a prompt replaces navigation for that tap, so the post
        // opens only on a later tap once the prompt's conditions no longer hold.
        latestHowToList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        HowToFeedDataDTO dto = (HowToFeedDataDTO) parent.getItemAtPosition(position);
                        // The rating prompt needs the item's action status to equal
                        // ASK_FOR_REVIEW, the ENABLE_RATING_LOGIC preference to be the string
                        // "true" in any letter case (a missing value counts as "false"), and
                        // RATING_DONE not yet set.
                        if(dto.getActionStatus() == PostAction.ASK_FOR_REVIEW.getValue() && prefs.getString(PrefKey.ENABLE_RATING_LOGIC.getKey(), "false").equalsIgnoreCase("true")
                                && !prefs.getBoolean(PrefKey.RATING_DONE.getKey(),false)) {
                            // RATING_DONE is written before the dialog appears, so the prompt is
                            // shown at most once whichever button is pressed; commit writes it
                            // synchronously.
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean(PrefKey.RATING_DONE.getKey(), true);
                            edit.commit();
                            new AlertDialog.Builder(HomeFragment.this.getActivity())
                                    .setIcon(R.drawable.ic_launcher)
                                    .setTitle("Please value our efforts")
                                    .setMessage(HomeFragment.this.getResources().getString(R.string.rate_us_message))
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            final String packageName = HomeFragment.this.getActivity().getPackageName();
                                            // The market: URI opens the store app; when no
                                            // installed activity handles it, startActivity throws
                                            // ActivityNotFoundException and the web page for the
                                            // same package id is opened instead.
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                                            }

                                        }

                                    }).setNegativeButton("No", null).show();


                        } else
                        if(dto.getActionStatus() == PostAction.ASK_FOR_SHARING.getValue() && prefs.getString(PrefKey.ENABLE_SHARING_LOGIC.getKey(), "false").equalsIgnoreCase("true")
                                && !prefs.getBoolean(PrefKey.SHARING_DONE.getKey(),false)) {
                            // Uses the same kind of test as the rating prompt with
                            // ASK_FOR_SHARING, ENABLE_SHARING_LOGIC and SHARING_DONE, but here the
                            // flag is set only when Yes is pressed, so answering No lets the
                            // prompt return on the next such tap.
                            new AlertDialog.Builder(HomeFragment.this.getActivity())
                                    .setIcon(R.drawable.ic_launcher)
                                    .setTitle("Please value our efforts")
                                    .setMessage(HomeFragment.this.getResources().getString(R.string.share_us_message))
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            SharedPreferences.Editor edit = prefs.edit();
                                            edit.putBoolean(PrefKey.SHARING_DONE.getKey(), true);
                                            edit.commit();
                                            String applicationURL = "http://play.google.com/store/apps/details?id=" + HomeFragment.this.getActivity().getPackageName();
                                            // ACTION_SEND with text/plain wrapped in a chooser
                                            // lets the user pick any app that accepts shared text;
                                            // the message ends with the store web link for this
                                            // package.
                                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET - the share activity is cleared from the task when it is reset
                                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                            sendIntent.setType("text/plain");
                                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "The Geek App - Ultimate Hack, News and Tutorial app for Geeks");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Download The Geek App - Ultimate Hack, News and Tutorial app for Geeks. " + applicationURL);
                                            startActivity(Intent.createChooser(sendIntent, "Share"));

                                        }

                                    }).setNegativeButton("No", null).show();


                        } else {
                            Intent intent = new Intent(HomeFragment.this.getActivity(), ExpHowToActivity.class);
                            // The id is passed as text through string concatenation, while the
                            // other extras keep the types their getters return.
                            intent.putExtra("ID", (dto.getId()+""));
                            intent.putExtra("NAME", dto.getHeading());
                            intent.putExtra("TIME", dto.getCreatedDate());
                            intent.putExtra("DESC", dto.getDesc());
                            intent.putExtra("FEED_IMAGE", dto.getImageURL());
                            intent.putExtra("DATA_URL", dto.getContentURL());
                            intent.putExtra("TOTAL_VIEWS", dto.getTotalViews());
                            intent.putExtra("SHOW_BUTTON", dto.getShowButton());
                            intent.putExtra("BUTTON_TEXT", dto.getButtonText());
                            intent.putExtra("BUTTON_LINK", dto.getButtonLink());
                            intent.putExtra("BUTTON_BACKUP_LINK", dto.getBackupButtonLink());
                            startActivity(intent);
                        }
                    }
                });

        latestNewsViewAll = (TextView)v.findViewById(R.id.latestNewsViewAll);
        // Both "view all" links replace frame_container with the full list fragment and push the
        // transaction onto the back stack, so Back returns here, which runs onCreateView again
        // and, within the expiry, renders from the cache.
        latestNewsViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = HomeFragment.this.getFragmentManager().beginTransaction();
                NewsFragment newsFragment = new NewsFragment();
                transaction.replace(R.id.frame_container,newsFragment,
                        "NewsFragmentTag");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        latestHowToViewAll = (TextView)v.findViewById(R.id.latestHowToViewAll);
        // No arguments are set on this HowToFragment, unlike the category screen, which passes a
        // catId.
        latestHowToViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = HomeFragment.this.getFragmentManager().beginTransaction();
                HowToFragment howToFragment = new HowToFragment();
                transaction.replace(R.id.frame_container,howToFragment,
                        "HowTosFragmentTag");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Entries live in the cache returned by FeatureCache.getCache(), so a response loaded by
        // an earlier instance of this fragment can be reused. The timestamp is compared in
        // milliseconds against an expiry given in seconds; a setting of 300 gives 300000 ms, so an
        // entry stored 310000 ms ago triggers a new request and one stored 200000 ms ago is shown
        // at once.
        if(FeatureCache.getCache().get(ApiFeature.GET_HOME_DATA) == null) {
            HomeDataTask homeDataTask = new HomeDataTask();
            // The server URL is the task's only parameter and is read back as params[0] in
            // fetchHomeData.
            homeDataTask.execute(new String[]{getResources().getString(R.string.server_url)});
        } else {
            TimedValue tv = FeatureCache.getCache().get(ApiFeature.GET_HOME_DATA);
            long now = System.currentTimeMillis();
            // Long.parseLong throws NumberFormatException if the expiry resource is not a whole
            // number.
            if (now - tv.getTimestamp() > Long.parseLong(getResources().getString(R.string.request_cache_expiry_time_in_seconds)) * 1000) {
                HomeDataTask homeDataTask = new HomeDataTask();
                homeDataTask.execute(new String[]{getResources().getString(R.string.server_url)});
            } else {
                // Rendering with fromCache true keeps parseHomeData from storing the entry again,
                // so the existing entry and its timestamp stay in place.
                showHomeData((GenericRespDTO)tv.getValue(), true);
            }
        }

        return v;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A raw AsyncTask, so parameters and result travel as Object: the String[] given to execute is
     * cast back in doInBackground, and the returned String is cast in onPostExecute. onPreExecute
     * and onPostExecute run on the main thread, which is why the dialog and views are touched only
     * there.
     */
    private class HomeDataTask extends AsyncTask {
        /**
         * One Gson instance serializes the request on the background thread and parses the reply
         * on the main thread.
         */
        Gson gson = new Gson();
        @Override
        protected void onPreExecute() {
            // Showing progress dialog before sending http request
            progressDialog.setMessage("Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchHomeData((String[])params);
        }

        protected void onPostExecute(Object str) {
            onHomeDataLoaded((String)str);
        }

        /**
         * Runs on the background thread. The request body carries the GET_HOME_DATA endpoint with
         * an empty string as its object. A missing USER_UUID is passed as null. Returns null
         * without a request when the fragment has already left its activity.
         */
        protected String fetchHomeData(String... params) {
            // getActivity returns null once the fragment detaches, which can happen while this
            // background work is pending.
            Activity activity = HomeFragment.this.getActivity();
            if (activity == null) {
                return null;
            }
            SharedPreferences prefs = activity.getSharedPreferences(
                    PrefGroup.AUTH.getKey(), Context.MODE_PRIVATE);
            JsonHttpClient client = new JsonHttpClient();
            GenericDTO req = new GenericDTO();
            req.setFeature(ApiFeature.GET_HOME_DATA.getEndpoint());
            req.setObj("");
            String json = gson.toJson(req);
            String serverURL = params[0];
            String jsonResp = client.postJson(serverURL, json,prefs.getString(PrefKey.USER_UUID.getKey(),null));
            return jsonResp;
        }

        /**
         * Runs on the main thread after the request finishes, receiving null when fetchHomeData
         * returned early or no body came back.
         */
        protected void onHomeDataLoaded (String jsonResp) {
            // A fragment that left its activity while this ran shows nothing; onDestroyView has
            // closed its dialog.
            if (!isAdded()) {
                return;
            }
            // closing progress dialog
            progressDialog.dismiss();
            // Gson returns null for a null string, and a body that is not JSON, such as an error
            // page, leaves resp null too; parseHomeData then shows the common error.
            GenericRespDTO resp = null;
            try {
                resp = gson.fromJson(jsonResp,GenericRespDTO.class);
            } catch (JsonSyntaxException e) {
            }
            // fromCache false lets parseHomeData store this response once it parses successfully.
            showHomeData(resp, false);
        }
    }

    @Override
    public void onStop() {
        // Stops the slider's timed page advance while the fragment is not visible.
        slider.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Closes a spinner left open by a task that is still running, since onHomeDataLoaded
        // returns before its own dismiss once the fragment is no longer added.
        progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page changes are only logged, under a fixed tag rather than TAG.
        Log.d("Slider Demo", "Page Changed: " + position);
    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Stops here when parsing failed, since parseHomeData has already shown the error toast.
     * Otherwise the online-user count goes to AppState, each slide becomes a clickable
     * TextSliderView, and both lists get new adapters over the response's lists.
     */
    private void showHomeData(GenericRespDTO resp, boolean fromCache) {
        HomeDataDTO homeData = parseHomeData(resp, fromCache);
        if (homeData != null) {
            List<HomeSliderDataDTO> homeSlidesList = homeData.getHomeSliderDataDTO();
            List<NewsFeedDataDTO> newsFeedDataDTOList = homeData.getNewsFeedDataDTOs();
            List<HowToFeedDataDTO> howToFeedDataDTOList = homeData.getHowToFeedDataDTOs();
            // AppState.onlineUsers is a static field, so other screens see the count from the
            // latest response shown here, whether cached or fresh.
            AppState.onlineUsers = homeData.getTotalOnlineUsers();
            for (HomeSliderDataDTO dto : homeSlidesList) {
                TextSliderView textSliderView = new TextSliderView(getActivity());
                textSliderView
                        .description(dto.getHeading())
                        .image(dto.getImageURL())
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {

                            @Override
                            public void onSliderClick(BaseSliderView sliderView) {
                                // The clicked slide's own view is passed in, so getBundle returns
                                // that slide's data.
                                Intent intent = new Intent(getActivity(), ExpNewsActivity.class);
                                intent.putExtras(sliderView.getBundle());
                                startActivity(intent);
                            }
                        });

                // The bundle uses the same keys as the news-row extras, with TIME set to an empty
                // string and TOTAL_VIEWS stored as a long; the click handler copies it whole into
                // the ExpNewsActivity intent.
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle().putString("NAME", dto.getHeading());
                textSliderView.getBundle().putString("DESC", dto.getDesc());
                textSliderView.getBundle().putString("TIME", "");
                textSliderView.getBundle().putString("FEED_IMAGE", dto.getImageURL());
                textSliderView.getBundle().putString("DATA_URL", dto.getContentURL());
                textSliderView.getBundle().putLong("TOTAL_VIEWS", dto.getTotalViews());
                textSliderView.getBundle().putString("SHOW_BUTTON", dto.getShowButton());
                textSliderView.getBundle().putString("BUTTON_TEXT", dto.getButtonText());
                textSliderView.getBundle().putString("BUTTON_LINK", dto.getButtonLink());
                textSliderView.getBundle().putString("BUTTON_BACKUP_LINK", dto.getBackupButtonLink());
                slider.addSlider(textSliderView);
            }
            //LATEST NEWS
            latestNewsHeader.setText("Latest News");
            // A new adapter replaces any earlier one; notifyDataSetChanged right after setAdapter
            // just asks the list to draw the fresh data.
            newsAdapter = new NewsFeedAdapter(getActivity(), newsFeedDataDTOList);
            latestNewsList.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();

            //LATEST HOW TOS
            latestHowToHeader.setText("Latest Geek Stuffs");
            howToAdapter = new HowToFeedAdapter(getActivity(), howToFeedDataDTOList);
            latestHowToList.setAdapter(howToAdapter);
            howToAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Returns null on each failure path after showing the common error toast: no response, a
     * status other than SUCCESS (compared ignoring case, with a null status failing), or a payload
     * that cannot be converted. The payload arrives as a generic object, so Jackson writes it back
     * to JSON text and Gson reads that text into HomeDataDTO.
     */
    private HomeDataDTO parseHomeData(GenericRespDTO resp, boolean fromCache) {
        HomeDataDTO homeData = null;
        if (resp != null) {
            String status = resp.getStatusCode();
            if (status != null && status.equalsIgnoreCase(ResponseStatus.SUCCESS.getCode())) {
                Gson gson = new Gson();
                // The pretty printer only adds whitespace, which Gson ignores when reading.
                ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
                try {
                    homeData = gson.fromJson(ow.writeValueAsString(resp.getObj()), HomeDataDTO.class);
                    if(!fromCache) {
                        // A response is cached only when it has SUCCESS status, converts without
                        // error and came from the network.
                        FeatureCache.getCache().put(ApiFeature.GET_HOME_DATA, new TimedValue<GenericRespDTO>(resp));
                    }
                } catch (Exception e) {
                    // The broad catch covers Jackson's IOException and Gson's parse errors alike.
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
        return homeData;
    }
}
