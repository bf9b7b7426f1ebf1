// A small stand-in for the radio station server, for local runs and tests (the real station server can't be had).
// Run from the project root: java stubs/StationServer.java [port]   (default port 18765, loopback only)
// It serves from the files in stubs/station/:
//   /files/<name>.mp3      a remote audio file (audio/mpeg, with Content-Length)
//   /playlists/<name>.m3u  an M3U playlist (audio/x-mpegurl); its entries point at this server
//   /<station>/live        the live stream of a folder that holds stream.mp3: its bytes are sent as they are read,
//                          looped at the stream's bitrate, until the client disconnects
//   /<station>/7.html      the station's listener statistics in the SHOUTcast 7.html form:
//                          <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
//                          A station whose station.properties says stats=down answers a plain HTML error page.
// Any other path answers 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class StationServer {
    static final Path ROOT = Paths.get("stubs", "station");
    static final Map<String, Station> STATIONS = new HashMap<>();
    static int port;

    /** One station: its settings and listener counts. */
    static final class Station {
        final Properties settings = new Properties();
        final Map<String, Integer> listenersByAddress = new HashMap<>();
        int current;
        int peak;

        synchronized void join(String address) {
            current++;
            peak = Math.max(peak, current);
            listenersByAddress.merge(address, 1, Integer::sum);
        }

        synchronized void leave(String address) {
            current--;
            listenersByAddress.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
        }

        // current listeners, stream status (1 = up), peak, max, unique listeners (distinct addresses now
        // listening), bitrate in kbit/s, song title
        synchronized String stats() {
            return current + ",1," + peak + "," + settings.getProperty("max", "100") + ","
                    + listenersByAddress.size() + "," + bitrate() + "," + settings.getProperty("song", "");
        }

        int bitrate() {
            return Integer.parseInt(settings.getProperty("bitrate", "32"));
        }
    }

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StationServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Station stand-in on http://127.0.0.1:" + port + "/ serving " + ROOT.toAbsolutePath());
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/");
            if (path.contains("..")) {
                send(exchange, 404, "text/plain", "Not found");
            } else if (parts.length == 2 && isStation(parts[0]) && parts[1].equals("live")) {
                stream(exchange, parts[0]);
            } else if (parts.length == 2 && isStation(parts[0]) && parts[1].equals("7.html")) {
                Station station = station(parts[0]);
                if ("down".equals(station.settings.getProperty("stats"))) {
                    send(exchange, 200, "text/html", "<html><head><title>Error</title></head><body><h1>Station down"
                            + "</h1><p>The statistics of this station are not available.</p></body></html>");
                } else {
                    send(exchange, 200, "text/html", "<html><body>" + station.stats() + "</body></html>");
                }
            } else if (path.endsWith(".mp3") && Files.isRegularFile(ROOT.resolve(path.substring(1)))) {
                byte[] body = Files.readAllBytes(ROOT.resolve(path.substring(1)));
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (path.endsWith(".m3u") && Files.isRegularFile(ROOT.resolve(path.substring(1)))) {
                String text = new String(Files.readAllBytes(ROOT.resolve(path.substring(1))), StandardCharsets.UTF_8);
                send(exchange, 200, "audio/x-mpegurl", text.replace("127.0.0.1:18765", "127.0.0.1:" + port));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    static boolean isStation(String name) {
        return !name.isEmpty() && Files.isRegularFile(ROOT.resolve(name).resolve("stream.mp3"));
    }

    static Station station(String name) throws IOException {
        synchronized (STATIONS) {
            Station station = STATIONS.get(name);
            if (station == null) {
                station = new Station();
                Path settings = ROOT.resolve(name).resolve("station.properties");
                if (Files.isRegularFile(settings)) {
                    try (InputStream in = Files.newInputStream(settings)) {
                        station.settings.load(in);
                    }
                }
                STATIONS.put(name, station);
            }
            return station;
        }
    }

    /** Sends the station's stream.mp3 over and over, a quarter second's worth of bytes at a time. */
    static void stream(HttpExchange exchange, String name) throws IOException {
        Station station = station(name);
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        byte[] chunk = new byte[station.bitrate() * 1000 / 8 / 4];
        station.join(address);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                try (InputStream in = Files.newInputStream(ROOT.resolve(name).resolve("stream.mp3"))) {
                    int n;
                    while ((n = in.readNBytes(chunk, 0, chunk.length)) > 0) {
                        out.write(chunk, 0, n);
                        out.flush();
                        Thread.sleep(250);
                    }
                }
            }
        } catch (IOException | InterruptedException disconnected) {
            // the listener went away
        } finally {
            station.leave(address);
        }
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
