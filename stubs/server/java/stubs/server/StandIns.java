// Stand-in for servers the app calls but that can't be had here (not the app's code): starts, on
// loopback only, the backend stand-in (Flap), the ad-server stand-in (Flint) and the issue-tracker
// stand-in (Tracker), all over one shared Store seeded from stubs/data/catalog.json.
//   main: java stubs.server.StandIns [port]   (port 0 = any free port; prints the base URLs)
//   tests: StandIns s = StandIns.start(0); ... s.flapUrl / s.adUrl / s.trackerUrl ...; s.stop();
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StandIns {
    /** Base URL of the backend stand-in: the value for FlapBaseUrlSettings' override. */
    public final String flapUrl;
    /** Base URL of the ad-server stand-in: the value for AdSettings' Flint base URL override. */
    public final String adUrl;
    /** Base URL of the issue-tracker stand-in, ending in the API root (rest/api/2/). */
    public final String trackerUrl;
    public final Store store;
    private final HttpServer flap;
    private final HttpServer ads;
    private final HttpServer tracker;

    private StandIns(Store store, HttpServer flap, HttpServer ads, HttpServer tracker) {
        this.store = store;
        this.flap = flap;
        this.ads = ads;
        this.tracker = tracker;
        this.flapUrl = "http://127.0.0.1:" + flap.getAddress().getPort();
        this.adUrl = "http://127.0.0.1:" + ads.getAddress().getPort();
        this.trackerUrl = "http://127.0.0.1:" + tracker.getAddress().getPort() + "/rest/api/2/";
    }

    /**
     * Starts the three stand-ins on 127.0.0.1. The backend takes {@code port} (0 = any free);
     * the ad server and the tracker take the next two ports, or any free ones when port is 0.
     */
    public static StandIns start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Store store = Store.load();
        String[] flapBase = new String[1];
        HttpServer flap = server(port);
        flapBase[0] = "http://127.0.0.1:" + flap.getAddress().getPort();
        flap.createContext("/", new Flap(store, flapBase));
        HttpServer ads = server(port == 0 ? 0 : port + 1);
        ads.createContext("/", new Flint(store, flapBase));
        HttpServer tracker = server(port == 0 ? 0 : port + 2);
        tracker.createContext("/", new Tracker(store));
        flap.start();
        ads.start();
        tracker.start();
        return new StandIns(store, flap, ads, tracker);
    }

    private static HttpServer server(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        return s;
    }

    public void stop() {
        flap.stop(0);
        ads.stop(0);
        tracker.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standins.port", 0);
        StandIns s = start(port);
        System.out.println("backend  " + s.flapUrl);
        System.out.println("ads      " + s.adUrl);
        System.out.println("tracker  " + s.trackerUrl);
        System.out.flush();
    }
}
