/*
 * Stands in for Android's run loop in the tests. It delivers main-looper messages on demand, runs
 * started services one at a time until they finish, records local broadcasts and answers HTTP on
 * loopback. Broadcasts and posted results reach receivers only while idle or await is running.
 * runStartedServices builds on both, so callers use it after startService to have every broadcast
 * in place before they assert.
 */
package com.zalrabex.alaash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the example: runs the services that the app starts,
 * delivers the main thread's messages, records local broadcasts and serves files on loopback.
 */
final class Host {

    /** Delivers what is queued on the main thread (broadcasts, AsyncTask results). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition every 5 ms for up to 20 seconds and delivers main-looper messages before
     * each check; past the deadline, or on interrupt, it fails the test.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling comes before the check, because a condition that a posted message makes true
            // would otherwise never become true.
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Starts each service that the app has started, in turn, lets it work until it stops itself,
     * destroys it and delivers its broadcasts; returns the intents that it ran.
     */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices() throws ClassNotFoundException {
        List<Intent> ran = new ArrayList<>();
        idle();
        Intent intent;
        // Each call takes the next queued intent off Robolectric's list, so services started by a
        // running service also get run; the loop ends when the list is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ran.add(intent);
            // The service class is looked up by the intent's component name, so every queued
            // intent must name a component.
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            // A new service instance is built for each intent, with start id 1.
            ServiceController<Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // Blocks until the service calls stopSelf; a service that never stops makes await fail
            // after 20 seconds.
            await(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            // Delivers broadcasts queued while the service stopped or was destroyed, before the
            // next intent runs.
            idle();
        }
        return ran;
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Intents in arrival order; tests read them by index.
         */
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            // Needed for broadcasts that carry the default category, because every category of an
            // intent must be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String action : actions)
                filter.addAction(action);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * Keeps only the text after the last dot of each action, so "x.broadcast.ERROR" becomes
         * "ERROR".
         */
        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received)
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            return actions;
        }
    }

    /**
     * An HTTP server on loopback: paths starting with /missing answer 404, paths ending in .html
     * answer an HTML page, any other path the given audio bytes.
     */
    static HttpServer serve(byte[] audio) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back later.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Requests are answered on pooled threads, so the test thread can block in await while a
        // download is being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A /missing path gets 404 with length -1, meaning no body, even though the content
            // type has already been set.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The length is declared as the body's exact size before the body is written.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Ends the exchange in both branches; the 404 branch never opens the body stream.
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
