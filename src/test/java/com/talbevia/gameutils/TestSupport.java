/*
 * Supplies the helpers the ad and billing tests share. freshAds puts static ad state and the fill
 * flags back to a game's start, and startGame builds AppActivity and waits for both full-screen
 * slots. idleUntil polls a condition while driving the main looper and sleeping so worker threads
 * can progress, and the log-wait helpers and afterSerialTasks are built on it. The log queries
 * read Robolectric's ShadowLog by exact message. A loopback HTTP server and a solid PNG maker let
 * the banner tests download real images.
 */
package com.talbevia.gameutils;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talbevia.gameutils.adinapp.ads.AdsBannerDef;
import com.talbevia.gameutils.adinapp.ads.AdsHelper;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the tests: waiting on the main looper, reading the log, a loopback server. */
public class TestSupport {
    /** A fresh ad library, as at the game's start. */
    public static void freshAds() {
        // The singleton is dropped before getInstance so that reset runs on a new instance, not on
        // one a previous test configured.
        AdsHelper.mInstance = null;
        AdsHelper.getInstance().reset();
        AdsBannerDef.isInit = false;
        com.google.android.gms.ads.MobileAds.fill = true;
        com.facebook.ads.AudienceNetworkAds.fill = true;
        com.ironsource.mediationsdk.IronSource.fill = true;
        // All four networks fill by default; tests that need a network to fail switch its flag off
        // after this call.
        com.unity3d.ads.UnityAds.fill = true;
    }

    /** The game starts, and waits for its interstitial and rewarded slots to load. */
    public static AppActivity startGame() {
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        idleUntilLogged("AdmobHelper", "onInterstitialLoaded 0 true");
        idleUntilLogged("AdmobHelper", "onRewardedLoaded 0 true");
        return act;
    }

    /** Runs the main looper (and waits for worker threads) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time, counted from the first check.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Idling runs every task queued on the main looper; the short sleep gives background
            // threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the serial AsyncTasks started before this call are done. */
    public static void afterSerialTasks() {
        // A one-element array lets the anonymous task set a flag that the lambda below can read.
        boolean[] done = {false};
        // execute runs on AsyncTask's serial executor, so this empty task finishes only after the
        // serial tasks queued before it.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                return null;
            }

            protected void onPostExecute(Void result) {
                // onPostExecute is posted to the main looper, which idleUntil keeps running until
                // the flag is set.
                done[0] = true;
            }
        }.execute();
        idleUntil(() -> done[0]);
    }

    public static boolean logged(String tag, String msg) {
        // The whole message must match, not a prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    public static long countLogged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    public static void idleUntilLogged(String tag, String msg) {
        idleUntil(() -> logged(tag, msg));
    }

    /** A server on this machine's loopback answering each path with its bytes. */
    public static HttpServer serve(Map<String, byte[]> pages) throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404, and length -1 tells the server there is no body to send.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The URL uses the port that was actually bound, which is known only after create.
     */
    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A small solid PNG image. */
    public static byte[] png(int color) {
        // The image is a solid 8 by 8 colour, so any pixel read back is that colour.
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
