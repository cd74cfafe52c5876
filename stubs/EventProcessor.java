// A plain stand-in, not the real thing: it stands in for the event-processing engine that sits between
// EventPublisher and Server, a host program that is not part of this project. It listens on
// http://localhost:9000/taxirides, turns each posted ride event into a route in grid cells,
// "pickupX;pickupY-dropoffX;dropoffY", POSTs that to Server at http://localhost:8000/taxirides and
// answers the publisher 200. Start it from the project root with: java stubs/EventProcessor.java

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventProcessor {

    private static final String SERVER_URL = "http://localhost:8000/taxirides";

    private static final double START_GRID_LONGITUDE = -74.913585;
    private static final double GRID_STEP_LONGITUDE = 0.0059986;
    private static final double START_GRID_LATITUDE = 41.474937;
    private static final double GRID_STEP_LATITUDE = 0.004491556;

    public static void main(String[] args) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpServer server = HttpServer.create(new InetSocketAddress(9000), 0);
        server.createContext("/taxirides", t -> {
            String event = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String route = getGridX(field(event, "pickup_longitude")) + ";" + getGridY(field(event, "pickup_latitude"))
                    + "-" + getGridX(field(event, "dropoff_longitude")) + ";" + getGridY(field(event, "dropoff_latitude"));
            HttpRequest request = HttpRequest.newBuilder(URI.create(SERVER_URL))
                    .POST(HttpRequest.BodyPublishers.ofString(route)).build();
            try {
                client.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            t.sendResponseHeaders(200, -1);
            t.close();
        });
        server.start();
    }

    private static double field(String event, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":\\s*(-?[0-9.]+)").matcher(event);
        if (!matcher.find()) {
            throw new IllegalArgumentException("no " + name + " in event: " + event);
        }
        return Double.parseDouble(matcher.group(1));
    }

    private static long getGridX(double longitude) {
        return (long) Math.floor((longitude - START_GRID_LONGITUDE) / GRID_STEP_LONGITUDE);
    }

    private static long getGridY(double latitude) {
        return (long) Math.floor((START_GRID_LATITUDE - latitude) / GRID_STEP_LATITUDE);
    }

}
