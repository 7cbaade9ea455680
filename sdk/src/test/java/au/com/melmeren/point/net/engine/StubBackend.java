/*
 * Starts the stub server as a child Java process and lets SDK tests talk to it over HTTPS. The
 * constructor merges server.json with the overrides into a temporary config and points the JVM's
 * trust store at the server's keystore. It then launches the process, reads its output until the
 * PORT= line that gives the URL, and hands the rest of the output to a daemon thread that fills
 * records. close waits for DataSenderThread instances before killing the process. The static
 * helpers also serve tests that run without a server: reading the config and first account,
 * placing the device, polling the main looper and clearing the SDK's static state.
 */
package au.com.melmeren.point.net.engine;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the backend stand-in of stubs/ in its own JVM, trusts its certificate, and
 * keeps the lines it records. Overrides replace keys of stubs/server.json (a "zonesFile" is taken
 * relative to sdk/).
 */
public final class StubBackend implements AutoCloseable {

    /**
     * Resolved against the JVM's working directory, which resetSdk's target/classes and the
     * zonesFile override also take to be sdk/.
     */
    static final File STUBS = new File("../stubs").getAbsoluteFile();

    final Process process;
    public final String url;
    final JSONObject config;
    /**
     * Copy-on-write because the drain thread appends while a test counts.
     */
    public final List<String> records = new CopyOnWriteArrayList<>();

    public StubBackend(JSONObject overrides) throws Exception {
        config = serverConfig();
        // Paths in server.json are relative to stubs/. They are rewritten under the absolute
        // STUBS, so the child process finds them whatever its own working directory.
        File keystore = new File(STUBS, config.getString("keystore"));
        config.put("keystore", keystore.getPath());
        config.put("zonesFile", new File(STUBS, config.getString("zonesFile")).getPath());
        if (overrides != null) {
            // Each override key replaces the config's value, including a raw zonesFile that the
            // next line resolves again.
            for (Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, overrides.get(key));
            }
            // An override zonesFile is resolved against the working directory, so
            // src/test/resources/start-zones.json becomes an absolute path under sdk/.
            if (overrides.has("zonesFile")) config.put("zonesFile", new File(overrides.getString("zonesFile")).getAbsolutePath());
        }
        // The config goes to a temp file that is passed as the process argument; the file is
        // deleted when the test JVM exits.
        File file = File.createTempFile("server", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), config.toString().getBytes("UTF-8"));

        // These properties are JVM-wide, so the SDK's HTTPS calls in this process trust the
        // keystore's certificate, and they stay set for the tests that follow. The password falls
        // back to changeit when the config has none.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", config.optString("keystorePassword", "changeit"));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // Runs the server on the same Java installation as the tests.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        process = new ProcessBuilder(java, "-cp", new File(STUBS, "target/classes").getPath(),
                "au.com.melmeren.stubs.StubServer", file.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line;
        // Startup lines are echoed to stderr with a stub: prefix until PORT= appears; if the
        // stream ends first, line is left null.
        while ((line = out.readLine()) != null && !line.startsWith("PORT=")) {
            System.err.println("stub: " + line);
        }
        if (line == null) {
            throw new IllegalStateException("stand-in did not start (is stubs/ built?)");
        }
        // substring(5) drops the PORT= prefix, so PORT=8443 gives port 8443.
        url = "https://127.0.0.1:" + line.substring(5).trim() + "/";
        // Keeps reading after startup, so the child never blocks on a full pipe; each later line
        // is a recorded request. When the process is destroyed the read ends with null or an
        // exception, and either one just ends the thread.
        Thread drain = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) records.add(l);
            } catch (Exception ignored) {
            }
        });
        // Daemon, so it cannot keep the test JVM alive.
        drain.setDaemon(true);
        drain.start();
    }

    public static JSONObject serverConfig() throws Exception {
        // Read from disk on every call, so each caller gets its own object to change.
        return new JSONObject(new String(Files.readAllBytes(new File(STUBS, "server.json").toPath()), "UTF-8"));
    }

    /** The first account of stubs/server.json: packageName, apiKey, userName. */
    public static JSONObject account() throws Exception {
        return serverConfig().getJSONArray("accounts").getJSONObject(0);
    }

    /** Puts the device at lat, lon: the passive provider's last fix, 10 m accurate, taken now. */
    public static void placeDevice(Application app, double lat, double lon) {
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tried before each idle. idle runs the tasks posted to the main looper,
        // and the 20 ms sleep gives background threads time between rounds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** How many requests of this kind the stand-in recorded (holding the text, if one is given). */
    public int records(String kind, String... text) {
        int n = 0;
        // Matches the kind as serialised without spaces; only the first text argument is used.
        for (String line : records) if (line.contains("\"kind\":\"" + kind + "\"") && (text.length == 0 || line.contains(text[0]))) n++;
        return n;
    }

    /** Waits for the sends in flight first: one cut off would be stored and re-sent at the next test's start. */
    @Override
    public void close() throws InterruptedException {
        // Each live DataSenderThread gets up to 20 s to finish, and the process is destroyed only
        // after that.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof DataSenderThread) t.join(20000);
        process.destroy();
    }

    /** Forgets the SDK's singletons and LocalBroadcastManager's, so each test starts afresh. */
    public static void resetSdk() throws Exception {
        // Lists the compiled top-level classes of this package; names containing $, the nested and
        // anonymous classes, are skipped.
        File dir = new File("target/classes/au/com/melmeren/point/net/engine");
        for (String name : dir.list()) {
            if (name.endsWith(".class") && !name.contains("$")) {
                Class<?> c = Class.forName("au.com.melmeren.point.net.engine." + name.replace(".class", ""));
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, non-final reference fields are nulled; primitives and finals
                    // keep their values across tests.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
        // Nulling mInstance makes the next getInstance build a new manager, so receivers
        // registered by earlier tests are gone.
        Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
