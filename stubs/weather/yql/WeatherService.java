// Stand-in for the retired public weather query service that api_url names. It answers
// "select * from weather.forecast where woeid=N ..." in the q parameter with the readings kept for
// that woeid in stubs/weather/readings.json, in the service's JSON shape.
package yql;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherService {

    /** Serves on 127.0.0.1 at the port given, or at a free one for 0. */
    public static HttpServer start(int port) throws Exception {
        // The readings are read once from a fixed file, so every answer for a woeid carries the
        // same conditions, unlike the live service.
        final JSONObject readings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/weather/readings.json")), "UTF-8"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/public/yql", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), "UTF-8");
                // Only the woeid is taken from the query and the rest of the statement is ignored,
                // whereas the real service ran the whole query.
                Matcher woeid = Pattern.compile("woeid\\s*=\\s*(\\d+)").matcher(query);
                byte[] body = new byte[0];
                int status = 400;
                if (woeid.find()) {
                    JSONObject channel = readings.optJSONObject(woeid.group(1));
                    try {
                        body = new JSONObject().put("query", new JSONObject()
                                .put("count", channel == null ? 0 : 1)
                                .put("created", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                                .put("results", channel == null ? JSONObject.NULL : new JSONObject().put("channel", channel)))
                                .toString().getBytes("UTF-8");
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    status = 200;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
