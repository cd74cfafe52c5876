/*
 * Starts Server on port 8000 and posts routes as "x;y-x;y" grid cells. Each reply must hold the
 * pickup coordinates of every route posted so far but not the dropoffs, and an empty body gets a
 * 200 with an empty reply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

public class ServerTest {

    private static HttpResponse<String> post(String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8000/taxirides"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String coordinates(double x, double y) {
        // Longitude is derived from x and latitude from y, so coordinates(10, 20) gives
        // "[getLongitude(10), getLatitude(20)]".
        return "[" + Server.getLongitude(x) + ", " + Server.getLatitude(y) + "]";
    }

    @Test
    public void mapsPickupsOfEveryRouteAndAnswersEmptyBodyWithNothing() throws Exception {
        // main must return after starting, or the posts below never run.
        Server.main(new String[0]);

        String first = post("10;20-11;21").body();
        assertTrue(first.contains(coordinates(10, 20)));
        assertFalse(first.contains(coordinates(11, 21)));

        String second = post("0;0-1;1").body();
        // The first route's pickup is still listed, so pickups accumulate across requests.
        assertTrue(second.contains(coordinates(10, 20)));
        assertTrue(second.contains(coordinates(0, 0)));

        HttpResponse<String> empty = post("");
        assertEquals(200, empty.statusCode());
        assertEquals("", empty.body());
    }

}
