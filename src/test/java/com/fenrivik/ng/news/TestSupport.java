package com.fenrivik.ng.news;

import android.os.Looper;

import com.fenrivik.ng.news.stub.NewsServer;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the stand-in news server and letting the app's work finish. */
public class TestSupport {
    public static final File DATA = new File("stubs/data");
    private static NewsServer server;

    /** Starts the stand-in news server on the port of R.string.country_list_url, once. */
    public static synchronized void startServer() throws IOException {
        if (server == null) {
            server = NewsServer.start(8765, DATA);
        }
    }

    /** Runs the main looper until the app's background tasks have been quiet for a while. */
    public static void settle() {
        for (int quiet = 0; quiet < 5; ) {
            boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = ran ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
