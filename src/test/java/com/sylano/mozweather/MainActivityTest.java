/*
 * Drives MainActivity under Robolectric against a local HTTP weather server that Start.serve
 * reaches through the JVM's proxy properties. Tests that need a silent, late or refusing service
 * repoint the proxy at their own socket. The helpers start the activity and read its views, and
 * Start.idleUntil waits until the container swaps in a new non-loading fragment.
 */
package com.sylano.mozweather;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The proxy properties are JVM-wide and outlive a test, so resetting them here keeps a test
     * from inheriting the silent or closed port an earlier test set.
     */
    @Before
    public void serve() throws Exception {
        Start.serve();
    }

    static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so the spinner and
        // the first fragment exist when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(MainActivity activity, int id) {
        // The cast requires the id to name a TextView; the adView at the end qualifies because the
        // ads AdView used here extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Spinner spinner(MainActivity activity) {
        return (Spinner) activity.findViewById(R.id.spinner);
    }

    @Test
    public void startListsTheCitiesAndLoadsUntilTheServiceAnswers() throws Exception {
        // The socket is listening but never accepts or answers, so the app's request hangs and the
        // loading screen stays up; try-with-resources frees the port afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            Start.proxy(silent.getLocalPort());
            MainActivity activity = start();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, spinner(activity).getCount());
            assertEquals("Lisboa", spinner(activity).getItemAtPosition(0));
            assertEquals("Porto", spinner(activity).getItemAtPosition(1));
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainActivity.LoadingFragment);
        }
    }

    @Test
    public void showsTodayAndTheForecastInPortuguese() throws Exception {
        MainActivity activity = start();
        assertTrue(Start.idleUntil(activity, null) instanceof MainActivity.WeatherFragment);
        assertEquals("18º", text(activity, R.id.tvDegreeToday));
        assertEquals("Hoje, Quinta", text(activity, R.id.tvTitleDay0));
        assertEquals("Parcialmente nublado", text(activity, R.id.tvConditionDay0));
        assertEquals("↑22º", text(activity, R.id.tvForecastMaxDay0));
        assertEquals("↓14º", text(activity, R.id.tvForecastMinDay0));
        assertEquals("Vento: 11 km/h", text(activity, R.id.tvWindDay0));
        assertEquals("Humidade: 70%", text(activity, R.id.tvHumidityDay0));
        assertEquals("Amanhã, Sexta", text(activity, R.id.tvTitleDay1));
        assertEquals("Terça", text(activity, R.id.tvTitleDay5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDay5).getVisibility());
    }

    /**
     * Reads header lines up to the empty line that ends them, so the 404 is written only after the
     * whole request has arrived.
     */
    static void answerNotFound(Socket call) throws Exception {
        BufferedReader request = new BufferedReader(new InputStreamReader(call.getInputStream()));
        while (!request.readLine().isEmpty()) {
        }
        call.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
        call.close();
    }

    @Test
    public void anAnswerAfterTheScreenStopsIsShownAndOneAfterItClosesIsDropped() throws Exception {
        try (ServerSocket late = new ServerSocket(0)) {
            // Makes accept throw after 10 s instead of blocking forever if the app never connects.
            late.setSoTimeout(10000);
            Start.proxy(late.getLocalPort());
            ActivityController<MainActivity> stopped = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // Holding the accepted call lets the test choose the lifecycle state the activity is
            // in when the answer arrives.
            Socket call = late.accept();
            // The 404 arrives after state was saved and the activity stopped, yet once idled the
            // error fragment must still be shown.
            stopped.pause().saveInstanceState(new Bundle()).stop();
            answerNotFound(call);
            assertTrue(Start.idleUntil(stopped.get(), null) instanceof MainActivity.ErrorFragment);

            ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            call = late.accept();
            // This time the activity is destroyed before the answer. The loop below idles for
            // about 1 s (50 × 20 ms) so any late callback runs; the test passes only if nothing
            // throws.
            closed.pause().stop().destroy();
            answerNotFound(call);
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void choosingACityShowsItsWeatherAndHidesTheDaysItLacks() throws Exception {
        MainActivity activity = start();
        Fragment lisboa = Start.idleUntil(activity, null);
        spinner(activity).setSelection(1);
        // Passing the Lisboa fragment makes idleUntil wait for a new fragment rather than
        // returning the one already shown.
        Start.idleUntil(activity, lisboa);
        assertEquals("15º", text(activity, R.id.tvDegreeToday));
        // This is the same text the translator gives for a code outside 0 to 47.
        assertEquals("Não disponível", text(activity, R.id.tvConditionDay1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDay2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutDay3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutDay5).getVisibility());
    }

    @Test
    public void theChosenCityIsSelectedAgainAndAnUnknownOneFallsBackToTheFirst() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Pause is the only lifecycle step between this selection and the next start, so the
        // choice must be stored by then.
        spinner(controller.get()).setSelection(1);
        controller.pause();
        assertEquals("Porto", spinner(start()).getSelectedItem());

        // A saved city that is not in the list must not break startup; the spinner falls back to
        // position 0.
        new Utils(RuntimeEnvironment.getApplication()).savePreference(MainActivity.PREF_CITY, "Faro");
        assertEquals(0, spinner(start()).getSelectedItemPosition());
    }

    @Test
    public void refreshAsksAgain() throws Exception {
        MainActivity activity = start();
        Fragment first = Start.idleUntil(activity, null);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0));
        // Requires a different WeatherFragment instance, so the same fragment reused without a new
        // request would fail.
        assertTrue(Start.idleUntil(activity, first) instanceof MainActivity.WeatherFragment);
    }

    @Test
    public void aFailedRequestShowsTheErrorScreenAndRetryShowsTheWeather() throws Exception {
        // Binding and then closing yields a port with nothing listening, so the request is refused
        // and the error fragment appears.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Start.proxy(closed.getLocalPort());
        MainActivity activity = start();
        Fragment error = Start.idleUntil(activity, null);
        assertTrue(error instanceof MainActivity.ErrorFragment);
        // Reuses the already started server and points the proxy back at it before the retry.
        Start.serve();
        activity.findViewById(R.id.btnRetry).performClick();
        assertTrue(Start.idleUntil(activity, error) instanceof MainActivity.WeatherFragment);
    }

    @Test
    public void rateOpensTheStoreOrElseItsWebPage() {
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.sylano.mozweather"), market.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, market.getFlags());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sylano.mozweather"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With checkActivities on, starting an intent that nothing resolves throws. The market
        // intent therefore fails, and only the web intent registered above can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theStartInitialisesTheAdsAndLoadsTheBanner() {
        // The ads AdView sets "Anúncio" only after MobileAds.initialize has stored an id, so this
        // text shows that the activity initialised ads before calling loadAd.
        assertEquals("Anúncio", text(start(), R.id.adView));
    }
}
