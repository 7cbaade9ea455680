// Stands in for the location test tool: plays a route to the SDK's simulated locator over TCP (shared BACKEND.md §6).
package au.com.melmeren.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LocationFeeder {

    static final int PORT = 6868;

    public static void main(String[] args) throws Exception {
        JSONObject route = new JSONObject(Files.readString(Path.of(args[0])));
        long interval = route.optLong("intervalMs", 1000);
        double accuracy = route.optDouble("accuracy", 8);
        JSONArray points = route.getJSONArray("points");
        try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("LISTENING=" + PORT);
            System.out.flush();
            while (true) {
                Socket client = server.accept();
                try {
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
                    // one fix per point, then the last point again until the client goes away
                    for (int i = 0; ; i++) {
                        JSONObject p = points.getJSONObject(Math.min(i, points.length() - 1));
                        String json = "{\"command\":\"setProperties\",\"sensor\":\"location\",\"value\":{\"lat\":" + p.getDouble("lat")
                                + ",\"lon\":" + p.getDouble("lon") + ",\"accuracy\":" + accuracy + ",\"altitude\":0,\"altitudeAccuracy\":0}}";
                        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                        out.write(2);
                        out.writeInt(bytes.length);
                        out.write(3);
                        out.write(bytes);
                        out.flush();
                        System.out.println(json);
                        System.out.flush();
                        Thread.sleep(interval);
                    }
                } catch (IOException e) {
                    System.out.println("CLIENT GONE " + e);
                    client.close();
                }
            }
        }
    }
}
