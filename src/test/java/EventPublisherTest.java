/*
 * Runs EventPublisher.main against local receivers and checks it against sorted_data.csv, read
 * from the working directory. The first test records each POST body and expects one event per CSV
 * line, with the first event carrying that line's fields. The second test accepts one raw socket
 * per ride and then reads until the publisher closes it, so each ride must use its own connection
 * that the publisher closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

public class EventPublisherTest {

    @Test
    public void postsEachRideAsOneEvent() throws Exception {
        List<String> events = new ArrayList<>();
        // Port 0 binds a free port, which is read back to build the publisher's URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/taxirides", t -> {
            events.add(new String(t.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // Length -1 sends the 200 with no body.
            t.sendResponseHeaders(200, -1);
            t.close();
        });
        receiver.start();
        try {
            // Runs on the test thread, so every event must be recorded before main returns and the
            // counts are compared.
            EventPublisher.main(new String[] {"http://localhost:" + receiver.getAddress().getPort() + "/taxirides"});
        } finally {
            receiver.stop(0);
        }

        List<String> lines = Files.readAllLines(Paths.get("sorted_data.csv"));
        assertEquals(lines.size(), events.size());
        // The assertions take column 0 as medallion, 4 as trip_time_in_secs and 6 as
        // pickup_longitude.
        String[] ride = lines.get(0).split(",");
        String first = events.get(0);
        assertTrue(first.startsWith("{\"event\": {"));
        assertTrue(first.contains("\"medallion\": \"" + ride[0] + "\""));
        // The trailing comma pins the exact value, so a CSV time of 120 does not match an event
        // holding 1200.
        assertTrue(first.contains("\"trip_time_in_secs\": " + ride[4] + ","));
        assertTrue(first.contains("\"pickup_longitude\": " + ride[6] + ","));
    }

    @Test(timeout = 20000)
    public void closesTheConnectionOfEachRide() throws Exception {
        // Each CSV line gets exactly one accept below.
        int rides = Files.readAllLines(Paths.get("sorted_data.csv")).size();
        try (ServerSocket receiver = new ServerSocket(0)) {
            Thread publisher = new Thread(() -> {
                try {
                    EventPublisher.main(new String[] {"http://localhost:" + receiver.getLocalPort() + "/taxirides"});
                } catch (IOException e) {
                    // Runnable cannot throw checked exceptions, so the failure is rethrown
                    // unchecked on the publisher thread.
                    throw new UncheckedIOException(e);
                }
            });
            publisher.start();
            for (int i = 0; i < rides; i++) {
                try (Socket connection = receiver.accept()) {
                    connection.setSoTimeout(5000);
                    // A complete empty 200 goes out first so the publisher's request can finish
                    // before the read waits for it to close.
                    connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // times out while the publisher keeps the connection open
                    connection.getInputStream().readAllBytes();
                }
            }
            publisher.join();
        }
    }

}
