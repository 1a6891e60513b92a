package com.sylano.mozweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import yql.WeatherService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric hosts MainActivity against the weather stand-in, idles until the
 * weather or the error screen shows, prints the screen's visible texts and writes it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static HttpServer service;

    /** Starts the weather stand-in once and sends the app's requests to it. */
    static void serve() throws Exception {
        if (service == null) service = WeatherService.start(0);
        proxy(service.getAddress().getPort());
    }

    /** The JVM's proxy setting takes the app's requests to a port on this machine. */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Idles until the container holds a fragment other than the loading one and the one given. */
    static Fragment idleUntil(MainActivity activity, Fragment previous) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            if (shown != null && shown != previous && !(shown instanceof MainActivity.LoadingFragment)) return shown;
            Thread.sleep(20);
        }
        throw new AssertionError("the weather screen did not change");
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        serve();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(activity, null);
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
