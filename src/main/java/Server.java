/*
 * Runs an embedded HTTP server whose one handler takes a ride payload, turns its pickup grid cell
 * into coordinates, and appends that point to a static list. handle reads the first body line,
 * parsePayload converts and stores the point, and addPointsToMap rebuilds a complete HTML map page
 * from every point received so far. That page is the reply. Points build up for the life of the
 * process, and nothing removes them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class Server {

    /**
     * Grid origin; x cells step east from it in longitude and y cells step south from it in
     * latitude, per getLongitude and getLatitude.
     */
    private static final double START_GRID_LONGITUDE = -74.913585;
    private static final double GRID_STEP_LONGITUDE = 0.0059986;
    private static final double START_GRID_LATITUDE = 41.474937;
    private static final double GRID_STEP_LATITUDE = 0.004491556;

    /**
     * Shared by all requests and kept in arrival order; every response renders the whole list.
     */
    private static List<Point> points = new ArrayList<>();


    /**
     * The only format specifier is the %s for the feature list, so String.format fills just that
     * slot.
     */
    private static final String htmlTemplate = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "<title>Taxi Rides</title>\n" +
            "<script src='https://api.mapbox.com/mapbox-gl-js/v0.46.0/mapbox-gl.js'></script>\n" +
            "<link href='https://api.mapbox.com/mapbox-gl-js/v0.46.0/mapbox-gl.css' rel='stylesheet'/>\n" +
            "</head>\n" +
            "<body>\n" +
            "\n" +
            "<div id='map' style='width: 800px; height: 600px;'></div>\n" +
            "<script>\n" +
            "mapboxgl.accessToken = 'YOUR_MAPBOX_ACCESS_TOKEN';\n" +
            "var map = new mapboxgl.Map({\n" +
            "container: 'map',\n" +
            "style: 'mapbox://styles/mapbox/streets-v10',\n" +
            "center: [-73.986625, 40.758670],zoom: 9\n" +
            "});\n" +
            "map.addControl(new mapboxgl.NavigationControl());\n" +
            "map.on('load', function () {\n" +
            " map.addLayer({\n" +
            "        \"id\": \"points\",\n" +
            "        \"type\": \"symbol\",\n" +
            "        \"source\": {\n" +
            "            \"type\": \"geojson\",\n" +
            "            \"data\": {\n" +
            "                \"type\": \"FeatureCollection\",\n" +
            "                \"features\": [%s]\n" +
            "            }\n" +
            "        },\n" +
            "        \"type\": \"circle\",\n" +
            "        \"paint\": {\n" +
            "            \"circle-radius\": 10,\n" +
            "            \"circle-color\": \"#007cbf\"\n" +
            "        }\n" +
            "    });" +
            "});" +
            "</script>\n" +
            "<h1>Rotas de Taxis em Nova Iorque</h1>\n" +
            "\n" +
            "</body>\n" +
            "</html> ";



    /**
     * main returns right after start; the server's threads keep the JVM running.
     */
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(8000), 0);
        // HttpServer matches contexts by path prefix, so subpaths also reach this handler.
        server.createContext("/taxirides", new TaxiRidesHandler());
        server.setExecutor(null); // creates a default executor
        server.start();
    }



    static class TaxiRidesHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange t) throws IOException {

            InputStreamReader isr =  new InputStreamReader(t.getRequestBody());
            BufferedReader br = new BufferedReader(isr);
            // Only the first line of the body is read; anything after it is ignored.
            String line = br.readLine();
            String response = "";

            // An empty body gives null here, and the reply is then an empty 200 with no point
            // added.
            if(line!=null){
                System.out.println(line);
                parsePayload(line);
                response = addPointsToMap(points);
                System.out.println(response);

            }


            // When the response is empty, a length of 0 makes HttpServer use chunked encoding.
            t.sendResponseHeaders(200, response.length());
            // Closing the writer closes the response body stream, which completes the exchange.
            try (PrintWriter out = new PrintWriter(t.getResponseBody())) {
                out.write(response);
            }

        }

    }


    // Payload is "pickupX;pickupY-dropoffX;dropoffY" in grid cells; only the pickup is shown on the map
    private static void parsePayload(String payload){
        // Example: "12;34-15;40" gives pickup "12;34", so px is "12" and py is "34"; a pickup
        // without ';' throws ArrayIndexOutOfBoundsException out of handle.
        String [] split = payload.split("-");
        String pickup = split[0];
        String px = pickup.split(";")[0];
        String py = pickup.split(";")[1];
        // Point is built with latitude first, then longitude.
        points.add(new Point(getLatitude(Double.parseDouble(py)),getLongitude(Double.parseDouble(px))));

    }


    private static String addPointsToMap(List<Point> points){

        // GeoJSON orders coordinates as [longitude, latitude], which matches the format arguments
        // below.
        String pointTemplate = "{\"type\": \"Feature\"," +
                                    "\"geometry\": {" +
                                        "\"type\": \"Point\"," +
                                        "\"coordinates\": [%s, %s] " +
                                    "}}";

        String pointCollection = "";
        for(int i = 0;i<points.size();i++){
            pointCollection += String.format(pointTemplate,points.get(i).getLongitude(),points.get(i).getLatitude());
            // The comma goes between features only, so the array has none trailing; an empty list
            // gives an empty array.
            if(i != points.size() -1) {
                pointCollection += ",";
            }
        }
        String finalHtml= String.format(htmlTemplate,pointCollection);
        System.out.println(finalHtml);
        return finalHtml;

    }


    /**
     * Example: gridX 10 gives -74.913585 + 0.059986 = -74.853599.
     */
    public static double getLongitude(double gridX) {

        return START_GRID_LONGITUDE + (gridX * GRID_STEP_LONGITUDE);

    }

    /**
     * Example: gridY 10 gives 41.474937 - 0.04491556 = 41.43002144.
     */
    public static double getLatitude(double gridY) {

        return START_GRID_LATITUDE - (gridY * GRID_STEP_LATITUDE);
    }


}
