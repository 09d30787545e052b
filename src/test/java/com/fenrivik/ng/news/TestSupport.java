package com.fenrivik.ng.news;

import android.os.Looper;

import com.fenrivik.ng.news.stub.NewsServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the stand-in news server and letting the app's work finish. */
public class TestSupport {
    /** What the server serves: a copy of stubs/data that tests may change. */
    public static final File DATA = new File("target/served-data");
    private static NewsServer server;

    /** Copies stubs/data and starts the stand-in news server on the port of R.string.country_list_url, once. */
    public static synchronized void startServer() throws IOException {
        if (server == null) {
            Path from = Paths.get("stubs/data");
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path to = DATA.toPath().resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            server = NewsServer.start(8765, DATA);
        }
    }

    /** Puts a listener in the server's place that takes connections and never answers, until closed. */
    public static Closeable silenceServer() throws IOException {
        server.stop();
        ServerSocket silent = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress());
        return () -> {
            silent.close();
            server = NewsServer.start(8765, DATA);
        };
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
