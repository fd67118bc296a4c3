package com.peldelin.u12111p16178;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.peldelin.u12111p16178.stubs.BuilderServer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part in tests: the SD card mounted with free space, the builder's server address pointed at the
 * stand-in server through the JVM's proxy settings (HTTPS trusting only the stand-in's
 * certificate), and the main looper run while the app's threads work.
 */
public final class Host {
    public static final String SERVER = "http://harborline.example";

    public static BuilderServer serve(File dataFolder) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        BuilderServer server = new BuilderServer(dataFolder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(BuilderServer.tls().getSocketFactory());
        return server;
    }

    public static BuilderServer serveSample() throws IOException {
        return serve(new File("stubs/data"));
    }

    /** The sample data served for each test of a class that holds it as a @Rule. */
    public static class SampleServer extends ExternalResource {
        public BuilderServer server;

        @Override
        protected void before() throws IOException {
            server = serveSample();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Runs the main looper until done, or fails after 15 s. */
    public static void pump(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The decoded XML of the sample project's widget of this order. */
    public static String sampleWidget(int order) {
        AppConfigure ac = new AppConfigureParser("stubs/data/projects/16178.xml").parse();
        return Utils.fromBase64(ac.getWidgetAtIndex(order).getPluginXmlData());
    }
}
