package com.ralvono;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralvono.standin.StandInServer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the start command: starts the stand-ins from stubs/ (the
 * TMDB, TMDB images, torrent sites and Tor check server, and Debian's microsocks as the Tor SOCKS
 * proxy), points the app's settings at them as a user would, routes Picasso's requests for TMDB's
 * images to the stand-in, and runs the main looper while the app works.
 */
public class StandIns {

    public static final String API_KEY = "stand-in-key";
    public static final String CLOSED = "http://127.0.0.1:9";

    private static StandInServer server;
    private static int torPort;

    public static synchronized void start() throws IOException, InterruptedException {
        if (server == null) {
            server = StandInServer.start(0, API_KEY);
            try (ServerSocket socket = new ServerSocket(0)) {
                torPort = socket.getLocalPort();
            }
            Process microsocks = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(torPort),
                    "-b", "127.0.0.2").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(microsocks::destroy));
            for (int i = 0; ; i++) {
                try (Socket probe = new Socket("127.0.0.1", torPort)) {
                    break;
                } catch (IOException notYet) {
                    if (i == 100) throw notYet;
                    Thread.sleep(50);
                }
            }
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                    .requestTransformer(request -> request.buildUpon().setUri(Uri.parse(
                            request.uri.toString().replace("https://image.tmdb.org", url("")))).build())
                    .build());
        }
        System.setProperty("tmdb.base.url", url("/3"));
        System.setProperty("tor.check.url", url("/api/ip"));
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Sets the app's settings to the stand-ins, as a user would in the settings screen. */
    public static void pointSettingsAtStandIns(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("eztv_site_link", url("/eztv"))
                .putString("zooqle_site_link", url("/zooqle"))
                .putString("tpb_site_link", url("/tpb"))
                .putString("tor_proxy_ip", "127.0.0.1")
                .putString("tor_proxy_port", String.valueOf(torPort))
                .putString("tmdb_api_key", API_KEY)
                .commit();
    }

    /** Changes one of the app's settings. */
    public static void set(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** Installs Orbot, a host app, through Robolectric's package manager. */
    public static void installOrbot() {
        PackageInfo orbot = new PackageInfo();
        orbot.packageName = "org.torproject.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(orbot);
    }

    /**
     * Runs the main looper until the condition holds, while the app's tasks work in the background.
     * The clock moves on as it would, so delayed messages (Picasso batches its results) are run.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
