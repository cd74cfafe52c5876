/*
 * Reads taxi-ride rows from a CSV file line by line, fills a JSON event template with each row's
 * 17 fields, and POSTs each event to an HTTP endpoint, one request per row, in file order. The
 * target URL comes from the first command-line argument, or a built-in default when none is given.
 * A row that fails to parse, or an IO failure, throws out of main and ends the run.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class EventPublisher {

    /**
     * Resolved against the working directory; each line must hold at least 17 comma-separated
     * fields.
     */
    private final static String INPUT_FILE = "sorted_data.csv";

    /**
     * Placeholder order must match the argument order in main, with an int for trip time, strings
     * for the ids, datetimes and payment type, and doubles elsewhere; %f prints six decimals, so
     * 1.5 becomes 1.500000, and Locale.ROOT keeps '.' as the decimal separator.
     */
    private static String jsonTemplate =  "{\"event\": {\n" +
            "  \"medallion\": \"%s\",\n" +
            "  \"hack_license\": \"%s\",\n" +
            "  \"pickup_datetime\": \"%s\",\n" +
            "  \"dropoff_datetime\": \"%s\",\n" +
            "  \"trip_time_in_secs\": %d,\n" +
            "  \"trip_distance\": %f,\n" +
            "  \"pickup_longitude\": %f,\n" +
            "  \"pickup_latitude\": %f,\n" +
            "  \"dropoff_longitude\": %f,\n" +
            "  \"dropoff_latitude\": %f,\n" +
            "  \"payment_type\": \"%s\",\n" +
            "  \"fare_amount\": %f,\n" +
            "  \"surcharge\": %f,\n" +
            "  \"mta_tax\": %f,\n" +
            "  \"tip_amount\": %f,\n" +
            "  \"tolls_amount\": %f,\n" +
            "  \"total_amount\": %f\n" +
            "}}";





    public static void main(String[] args) throws UnsupportedOperationException, IOException {
        // Default target, replaced only when a first argument is supplied.
        String pathToServer = "http://localhost:8000/taxirides";
        if(args.length>0){
             pathToServer = args[0];
        }

        // try-with-resources closes the file reader whether the loop ends normally or throws.
        try (BufferedReader br = new BufferedReader(new FileReader(INPUT_FILE))) {
            String line;
            // Every line is treated as data; split drops trailing empty fields, so "a,b,," yields
            // two elements and a short row throws ArrayIndexOutOfBoundsException while the
            // arguments are built.
            while ((line = br.readLine()) != null) {
                // use comma as separator
                String[] ride = line.split(",");
                 // 0 -> medallion
                 // 1 -> hack_license
                 // 2 -> pickup_datetime
                 // 3 -> dropoff_datetime
                 // 4 -> trip_time_in_secs
                 // 5 -> trip_distance
                 // 6 -> pickup_longitude
                 // 7 -> pickup_latitude
                 // 8 -> dropoff_longitude
                 // 9 -> dropoff_latitude
                 // 10 -> payment_type
                 // 11 -> fare_amount
                 // 12 -> surcharge
                 // 13 -> mta_tax
                 // 14 -> tip_amount
                 // 15 -> tolls_amount
                 // 16 -> total_amount


                String event = String.format(Locale.ROOT, jsonTemplate,
                                 ride[0],ride[1],ride[2],ride[3],
                                    Integer.parseInt(ride[4]),Double.parseDouble(ride[5]),Double.parseDouble(ride[6]),Double.parseDouble(ride[7]),
                                    Double.parseDouble(ride[8]),Double.parseDouble(ride[9]),ride[10],Double.parseDouble(ride[11]),
                                    Double.parseDouble(ride[12]),Double.parseDouble(ride[13]),Double.parseDouble(ride[14]),
                                    Double.parseDouble(ride[15]),Double.parseDouble(ride[16]));

                // A new client is created and closed for every row, so no connection is reused
                // between events.
                CloseableHttpClient client = HttpClients.createDefault();
                HttpPost httpPost = new HttpPost(pathToServer);

                // The one-argument StringEntity encodes the body as ISO-8859-1 text.
                StringEntity entity = new StringEntity(event);
                httpPost.addHeader("content-type", "application/x-www-form-urlencoded");
                httpPost.setEntity(entity);

                // Closing the response releases its connection; status and body are ignored, so an
                // error status does not stop the loop, while a refused connection throws
                // IOException.
                client.execute(httpPost).close();
                client.close();
            }
        }
    }

}
