/*
 * Shows a weather forecast for a city picked from a toolbar spinner, with a banner ad above it.
 * The city names and their WOEID codes come from two string arrays that are read by the same
 * index. A spinner selection, the refresh menu item or the error screen's retry button calls
 * refresh. That method puts a loading screen in the container and sends one JSON GET request
 * through Volley. The reply swaps in WeatherFragment with the JSON, and a failure swaps in
 * ErrorFragment. The chosen city's name is saved as a preference on pause, and onCreate uses it to
 * reselect the spinner next time.
 */
package com.sylano.mozweather;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;
import com.sylano.mozweather.lang.PTYahooWeatherTranslator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate. Every request added to it is tagged with this activity, so
     * cancelAll(this) in refresh and onDestroy drops all of them.
     */
    RequestQueue requestQueue;
    /**
     * These two arrays are parallel. refresh indexes cityWOEIDList with the spinner position, so
     * it must have at least as many entries as cityList, or refresh throws
     * ArrayIndexOutOfBoundsException.
     */
    public String [] cityList, cityWOEIDList;
    Spinner spinner;
    Snackbar snackbar;
    private AdView mAdView;


    /**
     * Decides which of the two app IDs onCreate passes to MobileAds.initialize.
     */
    final static boolean TEST_MODE = false;

    final static String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    final static String ADMOB_TEST_APP_ID = "ca-app-pub-3940256099942544~3347511713";
    final static String ADMOB_ADUNIT_ID = "YOUR_ADMOB_ADUNIT_ID";
    final static String ADMOB_TEST_ADUNIT_ID = "ca-app-pub-3940256099942544/6300978111";

    /**
     * Key of the preference that holds the selected city's display name, not its index, so a saved
     * name can still be found after the array is reordered.
     */
    final static String PREF_CITY = "pref_city";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // MobileAds is initialized before the banner's first loadAd call below.
        if (TEST_MODE) MobileAds.initialize(this, ADMOB_TEST_APP_ID);
        else MobileAds.initialize(this, ADMOB_APP_ID);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Read before the spinner exists. The null check further down treats null as no saved
        // city, and the spinner then keeps its default position 0.
        String prefered_city =  new Utils(this).readPreference(PREF_CITY);

        requestQueue = Volley.newRequestQueue(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        snackbar = Snackbar.make(findViewById(R.id.main_content), "", Snackbar.LENGTH_SHORT);

        cityList = getResources().getStringArray(R.array.cities);
        cityWOEIDList = getResources().getStringArray(R.array.city_woeid);
        spinner = (Spinner)findViewById(R.id.spinner);
        // The toolbar's context, not the activity, is passed here, so MyAdapter's helper inflates
        // drop-down rows with the toolbar's theme.
        spinner.setAdapter(new MyAdapter(
                toolbar.getContext(),
                cityList));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Spinner also calls this once after layout for its starting selection, and that
                // call loads the first forecast, so onCreate never calls refresh itself.
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Linear search by name. If the saved name equals cityList[2], setSelection(2) is called.
        // A name that matches no entry leaves the index at 0, the first city.
        if (prefered_city != null) {
            int prefered_city_index = 0;
            for (int i = 0; i < cityList.length; i++) {
                if (cityList[i].equals(prefered_city)) {
                    prefered_city_index = i;
                    break;
                }
            }
            // This runs before the first layout, so the listener's first call already sees the
            // restored position and only one request is sent for it.
            spinner.setSelection(prefered_city_index);
        }

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp();
            }
        });
    }

    /**
     * Replaces whatever is in the container with the loading screen, fetches the selected city's
     * data and then replaces the loading screen again. Calling it while a request is pending
     * cancels the older request.
     */
    private void refresh() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new LoadingFragment())
                .commit();

        // The api_url string must contain the literal {WOEID}. With position 3 selected, that
        // placeholder becomes cityWOEIDList[3].
        String url = getString(R.string.api_url).replace("{WOEID}", cityWOEIDList[spinner.getSelectedItemPosition()]);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The section number is position plus one, so the first city is 1.
                // commitAllowingStateLoss lets the reply land after onSaveInstanceState, where a
                // plain commit would throw IllegalStateException.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container,
                                 WeatherFragment.newInstance(spinner.getSelectedItemPosition()+1, response))
                        .commitAllowingStateLoss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container,
                        new ErrorFragment())
                        .commitAllowingStateLoss();

            }
        });
        // The tag ties the request to this activity for the cancelAll calls. Cancelling before
        // adding means only the newest request can deliver a reply to the container.
        jsObjRequest.setTag(this);
        requestQueue.cancelAll(this);
        requestQueue.add(jsObjRequest);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here, and every other id goes to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void rateApp() {
        // The market: scheme is tried first. It throws ActivityNotFoundException when no installed
        // app handles it, and the catch then opens the same package page over http.
        Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store in a task of its own and keep it out of the history, so
        // returning lands back here. The http fallback is started without them.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try
        {
            startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse( "http://play.google.com/store/apps/details?id=" + getApplication().getPackageName())));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final Utils utils = new Utils(this);
        // String.valueOf turns an empty selection into the text null. That text matches no city,
        // so the next start falls back to index 0.
        utils.savePreference(PREF_CITY, String.valueOf(spinner.getSelectedItem()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver neither listener, so no fragment transaction is
        // attempted on a destroyed activity.
        requestQueue.cancelAll(this);
    }

    /**
     * Inflates a static loading layout. The empty public constructor lets the framework rebuild
     * the fragment when it restores state.
     */
    public static class LoadingFragment extends Fragment {

        public LoadingFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_loading, container, false);
        }
    }

    /**
     * The retry button calls refresh on the host, which first replaces this fragment with the
     * loading screen. The cast assumes the fragment is hosted by MainActivity.
     */
    public static class ErrorFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_error, container, false);
            rootView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)getActivity()).refresh();
                }
            });
            return rootView;
        }
    }

    /**
     * Renders one city's conditions and up to six forecast days from the JSON carried in its
     * arguments. The data is stored as a string, so it survives recreation, and it is parsed again
     * on each onCreateView.
     */
    public static class WeatherFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_SECTION_DATA = "section_data";

        /**
         * The JSON is serialized with toString and stored under ARG_SECTION_DATA. The section
         * number is stored too, but onCreateView reads only the data.
         */
        public static WeatherFragment newInstance(int sectionNumber, JSONObject sectionData) {
            WeatherFragment fragment = new WeatherFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString(ARG_SECTION_DATA, sectionData.toString());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            String dataStr = getArguments().getString(ARG_SECTION_DATA);
            // One translator is built per view and turns each forecast's numeric code into display
            // text.
            PTYahooWeatherTranslator translator = new PTYahooWeatherTranslator();
            int imageID;
            try {
                JSONObject dataJson = new JSONObject(dataStr);

                // The fields are read along query.results.channel.item. A missing key or a wrong
                // type throws at that point, and the catch at the end then puts the error screen
                // in this fragment's place.
                JSONObject todayJson = dataJson.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item");
                ((TextView)rootView.findViewById(R.id.tvDegreeToday)).setText(todayJson.getJSONObject("condition").getString("temp").concat(getString(R.string.degree_symbol)));
                String iconCode = todayJson.getJSONObject("condition").getString("code");
                // Icons are matched by name: condition code "32" looks up a drawable called
                // icon32. getIdentifier returns 0 when no drawable has that name, and the plain
                // icon is loaded instead.
                imageID = getResources().getIdentifier("icon"+iconCode, "drawable", getContext().getPackageName());
                // The placeholder drawable shows until Picasso finishes loading the chosen
                // resource into today's thumbnail.
                Picasso.with(getContext()).load(imageID != 0 ? imageID : R.drawable.icon).placeholder(R.drawable.icon).into((ImageView)rootView.findViewById(R.id.ivThumbToday));

                // The forecast array sits at the same query.results.channel.item path as
                // todayJson. Entries 0 to 5 fill six fixed rows, and any later entries are
                // ignored. With three entries, rows 0 to 2 are shown and rows 3 to 5 are set to
                // GONE.
                JSONArray forecasts = dataJson.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONArray("forecast");
                if (forecasts.length() > 0) {
                    // The code is read as an int here for the translator. The icon lookups in the
                    // later rows read the same field as a string to build the drawable name.
                    int code = forecasts.getJSONObject(0).getInt("code");
                    ((TextView) rootView.findViewById(R.id.tvTitleDay0)).setText(getString(R.string.today_comma).concat(" ").concat(Utils.dateOfWeekInPT(forecasts.getJSONObject(0).getString("day"))));
                    ((TextView) rootView.findViewById(R.id.tvConditionDay0)).setText(translator.conditionForCode(code));
                    ((TextView) rootView.findViewById(R.id.tvForecastMaxDay0)).setText(getString(R.string.max_symbol).concat(forecasts.getJSONObject(0).getString("high")).concat(getString(R.string.degree_symbol)));
                    ((TextView) rootView.findViewById(R.id.tvForecastMinDay0)).setText(getString(R.string.min_symbol).concat(forecasts.getJSONObject(0).getString("low")).concat(getString(R.string.degree_symbol)));
                    ((TextView) rootView.findViewById(R.id.tvWindDay0)).setText(getString(R.string.wind).concat(": ").concat(dataJson.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("wind").getString("speed")).concat(" ").concat("km/h"));
                    ((TextView) rootView.findViewById(R.id.tvHumidityDay0)).setText(getString(R.string.humidade).concat(": ").concat(dataJson.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("atmosphere").getString("humidity")).concat("%"));
                    // Wind speed and humidity come from channel.wind and channel.atmosphere, not
                    // from the forecast entry, and they appear only in this first row. The km/h
                    // text is fixed and added whatever unit the reply uses.
                    rootView.findViewById(R.id.layoutDay0).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.layoutDay0).setVisibility(View.GONE);
                }

                // Row 1's title adds the tomorrow prefix and row 0's the today prefix. Rows 2 to 5
                // show only the weekday text from Utils.dateOfWeekInPT.
                if (forecasts.length() > 1) {
                    int code = forecasts.getJSONObject(1).getInt("code");
                    ((TextView) rootView.findViewById(R.id.tvTitleDay1)).setText(getString(R.string.tomorrow_comma).concat(" ").concat(Utils.dateOfWeekInPT(forecasts.getJSONObject(1).getString("day"))));
                    ((TextView) rootView.findViewById(R.id.tvConditionDay1)).setText(translator.conditionForCode(code));
                    ((TextView) rootView.findViewById(R.id.tvForecastMaxDay1)).setText(getString(R.string.max_symbol).concat(forecasts.getJSONObject(1).getString("high")).concat(getString(R.string.degree_symbol)));
                    ((TextView) rootView.findViewById(R.id.tvForecastMinDay1)).setText(getString(R.string.min_symbol).concat(forecasts.getJSONObject(1).getString("low")).concat(getString(R.string.degree_symbol)));
                    imageID = getResources().getIdentifier("icon"+forecasts.getJSONObject(1).getString("code"), "drawable", getContext().getPackageName());
                    Picasso.with(getContext()).load(imageID != 0 ? imageID : R.drawable.icon).placeholder(R.drawable.icon).into((ImageView)rootView.findViewById(R.id.ivThumbForecastDay1));
                    rootView.findViewById(R.id.layoutDay1).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.layoutDay1).setVisibility(View.GONE);
                }

                // Rows 2 to 5 repeat row 1's steps with their own index and view ids, so a change
                // to one row's format must be made in each block.
                if (forecasts.length() > 2) {
                    int code = forecasts.getJSONObject(2).getInt("code");
                    ((TextView) rootView.findViewById(R.id.tvTitleDay2)).setText(Utils.dateOfWeekInPT(forecasts.getJSONObject(2).getString("day")));
                    ((TextView) rootView.findViewById(R.id.tvConditionDay2)).setText(translator.conditionForCode(code));
                    ((TextView) rootView.findViewById(R.id.tvForecastMaxDay2)).setText(getString(R.string.max_symbol).concat(forecasts.getJSONObject(2).getString("high")).concat(getString(R.string.degree_symbol)));
                    ((TextView) rootView.findViewById(R.id.tvForecastMinDay2)).setText(getString(R.string.min_symbol).concat(forecasts.getJSONObject(2).getString("low")).concat(getString(R.string.degree_symbol)));
                    imageID = getResources().getIdentifier("icon"+forecasts.getJSONObject(2).getString("code"), "drawable", getContext().getPackageName());
                    Picasso.with(getContext()).load(imageID != 0 ? imageID : R.drawable.icon).placeholder(R.drawable.icon).into((ImageView)rootView.findViewById(R.id.ivThumbForecastDay2));
                    rootView.findViewById(R.id.layoutDay2).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.layoutDay2).setVisibility(View.GONE);
                }

                if (forecasts.length() > 3) {
                    int code = forecasts.getJSONObject(3).getInt("code");
                    ((TextView) rootView.findViewById(R.id.tvTitleDay3)).setText(Utils.dateOfWeekInPT(forecasts.getJSONObject(3).getString("day")));
                    ((TextView) rootView.findViewById(R.id.tvConditionDay3)).setText(translator.conditionForCode(code));
                    ((TextView) rootView.findViewById(R.id.tvForecastMaxDay3)).setText(getString(R.string.max_symbol).concat(forecasts.getJSONObject(3).getString("high")).concat(getString(R.string.degree_symbol)));
                    ((TextView) rootView.findViewById(R.id.tvForecastMinDay3)).setText(getString(R.string.min_symbol).concat(forecasts.getJSONObject(3).getString("low")).concat(getString(R.string.degree_symbol)));
                    imageID = getResources().getIdentifier("icon"+forecasts.getJSONObject(3).getString("code"), "drawable", getContext().getPackageName());
                    Picasso.with(getContext()).load(imageID != 0 ? imageID : R.drawable.icon).placeholder(R.drawable.icon).into((ImageView)rootView.findViewById(R.id.ivThumbForecastDay3));
                    rootView.findViewById(R.id.layoutDay3).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.layoutDay3).setVisibility(View.GONE);
                }

                if (forecasts.length() > 4) {
                    int code = forecasts.getJSONObject(4).getInt("code");
                    ((TextView) rootView.findViewById(R.id.tvTitleDay4)).setText(Utils.dateOfWeekInPT(forecasts.getJSONObject(4).getString("day")));
                    ((TextView) rootView.findViewById(R.id.tvConditionDay4)).setText(translator.conditionForCode(code));
                    ((TextView) rootView.findViewById(R.id.tvForecastMaxDay4)).setText(getString(R.string.max_symbol).concat(forecasts.getJSONObject(4).getString("high")).concat(getString(R.string.degree_symbol)));
                    ((TextView) rootView.findViewById(R.id.tvForecastMinDay4)).setText(getString(R.string.min_symbol).concat(forecasts.getJSONObject(4).getString("low")).concat(getString(R.string.degree_symbol)));
                    imageID = getResources().getIdentifier("icon"+forecasts.getJSONObject(4).getString("code"), "drawable", getContext().getPackageName());
                    Picasso.with(getContext()).load(imageID != 0 ? imageID : R.drawable.icon).placeholder(R.drawable.icon).into((ImageView)rootView.findViewById(R.id.ivThumbForecastDay4));
                    rootView.findViewById(R.id.layoutDay4).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.layoutDay4).setVisibility(View.GONE);
                }

                if (forecasts.length() > 5) {
                    int code = forecasts.getJSONObject(5).getInt("code");
                    ((TextView) rootView.findViewById(R.id.tvTitleDay5)).setText(Utils.dateOfWeekInPT(forecasts.getJSONObject(5).getString("day")));
                    ((TextView) rootView.findViewById(R.id.tvConditionDay5)).setText(translator.conditionForCode(code));
                    ((TextView) rootView.findViewById(R.id.tvForecastMaxDay5)).setText(getString(R.string.max_symbol).concat(forecasts.getJSONObject(5).getString("high")).concat(getString(R.string.degree_symbol)));
                    ((TextView) rootView.findViewById(R.id.tvForecastMinDay5)).setText(getString(R.string.min_symbol).concat(forecasts.getJSONObject(5).getString("low")).concat(getString(R.string.degree_symbol)));
                    imageID = getResources().getIdentifier("icon"+forecasts.getJSONObject(5).getString("code"), "drawable", getContext().getPackageName());
                    Picasso.with(getContext()).load(imageID != 0 ? imageID : R.drawable.icon).placeholder(R.drawable.icon).into((ImageView)rootView.findViewById(R.id.ivThumbForecastDay5));
                    rootView.findViewById(R.id.layoutDay5).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.layoutDay5).setVisibility(View.GONE);
                }


            } catch (Exception e) {
                // Any exception, JSON or otherwise, lands here, including one thrown partway
                // through the rows. getFragmentManager returns the manager this fragment was added
                // to, so the error screen replaces it in the same container, and the partly filled
                // rootView is still returned.
                getFragmentManager().beginTransaction().replace(R.id.container, new ErrorFragment()).commitAllowingStateLoss();
            }

            return rootView;
        }
    }

    /**
     * The closed spinner shows items through ArrayAdapter with spinner_item. The open list's rows
     * are inflated through the helper, so they follow the theme the spinner hands in.
     */
    private static class MyAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        private final ThemedSpinnerAdapter.Helper mDropDownHelper;

        public MyAdapter(Context context, String[] objects) {
            super(context, R.layout.spinner_item, objects);
            mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled row is reused as it is, and only a new row is inflated through the
            // helper's themed inflater.
            if (convertView == null) {
                // Inflate the drop down using the helper's LayoutInflater
                LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // Every row, new or reused, gets its text reset, so a recycled view never shows a
            // stale city name.
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            // Both theme methods pass straight through to the helper, which owns the theme and the
            // inflater that uses it.
            return mDropDownHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            // Spinner calls this with its popup theme. Rows inflated after the call use that
            // theme.
            mDropDownHelper.setDropDownViewTheme(theme);
        }
    }
}
