/*
 * Drives AppBuilder end to end under Robolectric. Each test serves a data folder through Host,
 * starts AppBuilder and the WaitScreen it launches, and pumps the main looper while the app loads
 * in the background. It then inspects the direct children of rootLayout, or the toast the app
 * shows before it closes. Custom projects are built in a TemporaryFolder as projects/16178.xml
 * beside a copied logo. The last test drives AppConfigureParser and AppConfigure directly,
 * checking how part statuses reach the two callbacks and which parse error is kept.
 */
package com.peldelin.u12111p16178;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldelin.u12111p16178.stubs.BuilderServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppBuilderTest {
    /**
     * The toast every load-failure test waits for before it checks that AppBuilder is finishing.
     */
    private static final String CANT_LOAD = "Can`t load interface. Application will be closed";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays null in tests that serve nothing, which is why stopServer checks it before calling
     * stop.
     */
    private BuilderServer server;
    private AppBuilder app;
    /**
     * Set by start only when AppBuilder launched an activity. The no-SD-card and no-network cases
     * therefore leave it null.
     */
    private Activity waitScreen;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the app and opens the WaitScreen it starts, as Android would. */
    private void start() {
        // setup() takes AppBuilder through create, start and resume, so any activity it launches
        // on start is already queued when the next line reads it.
        ActivityController<AppBuilder> controller = Robolectric.buildActivity(AppBuilder.class).setup();
        app = controller.get();
        // Robolectric records started activities but never runs them. The intent is taken off the
        // queue here, and WaitScreen is built from it by hand.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            assertEquals(WaitScreen.class.getName(), next.getComponent().getClassName());
            waitScreen = Robolectric.buildActivity(WaitScreen.class, next).setup().get();
        }
    }

    /**
     * Returns a folder laid out like the sample data: files/logo.png and projects/16178.xml
     * holding the given XML. A test can serve its own interface this way and still point parts at
     * a real image.
     */
    private File project(String interfaceXml) throws Exception {
        File data = tmp.newFolder();
        new File(data, "projects").mkdirs();
        new File(data, "files").mkdirs();
        Files.copy(new File("stubs/data/files/logo.png").toPath(), new File(data, "files/logo.png").toPath());
        Files.write(new File(data, "projects/16178.xml").toPath(), interfaceXml.getBytes("UTF-8"));
        return data;
    }

    private RelativeLayout root() {
        return app.findViewById(R.id.rootLayout);
    }

    /**
     * Looks only at the direct children of rootLayout, in child order. An index into the result
     * follows the order in which the app added the views, and nested views are not found.
     */
    private List<View> views(Class<?> type) {
        List<View> found = new ArrayList<View>();
        for (int i = 0; i < root().getChildCount(); i++) {
            if (type.isInstance(root().getChildAt(i))) {
                found.add(root().getChildAt(i));
            }
        }
        return found;
    }

    private void assertClosesWith(String toast) throws Exception {
        // Waiting for this exact text keeps the test from passing on an earlier, different toast.
        Host.pump(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Moves the main looper's clock forward 11 seconds so delayed work posted after the toast
        // can run. Only then is AppBuilder expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(app.isFinishing());
    }

    @Test
    public void drawsTheInterfaceAndRemovesTheWaitScreen() throws Exception {
        server = Host.serveSample();
        start();
        // The app finishes WaitScreen once the interface is drawn. Pumping until then lets the
        // background download and parse complete before any view is read.
        Host.pump(() -> waitScreen.isFinishing());

        assertEquals("Harbour Guide", app.getTitle().toString());
        assertNotNull(root().getBackground());
        List<View> buttons = views(Button.class);
        assertEquals(4, buttons.size());
        assertEquals("News", ((Button) buttons.get(0)).getText().toString());
        assertNotNull(buttons.get(0).getBackground());
        List<String> texts = new ArrayList<String>();
        for (View v : views(TextView.class)) {
            texts.add(((TextView) v).getText().toString());
        }
        assertTrue(texts.contains("Designed by Harborline"));
        assertTrue(texts.contains("Welcome to the harbour"));
        assertNotNull(((ImageView) views(ImageView.class).get(0)).getBackground());
        // The tab is expected to be the last child added to rootLayout. Its label sits in
        // core_tab_label inside that child.
        TextView tabLabel = root().getChildAt(root().getChildCount() - 1).findViewById(R.id.core_tab_label);
        assertEquals("Map", tabLabel.getText().toString());
        assertFalse(app.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void linkStandsAboveTheMenuAtAnyDensity() throws Exception {
        server = Host.serveSample();
        start();
        Host.pump(() -> waitScreen.isFinishing());
        // Only the link's label is checked. Its topMargin is in pixels, so the 325 dp in the
        // comment becomes 650 at the xhdpi density set by the Config.
        for (View v : views(TextView.class)) {
            if (((TextView) v).getText().toString().equals("Designed by Harborline")) {
                // 470 dp high at density 2: 470 - (30 px = 15 dp) - 50 dp high - 80 dp of menu = 325 dp
                assertEquals(650, ((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin);
            }
        }
    }

    @Test
    public void interfaceLoadsOnlyFromTheServerItTrusts() throws Exception {
        server = Host.serveSample();
        // With null key and trust managers, the JDK context falls back to its default trust store,
        // which does not hold the served certificate. This must run after serveSample, because
        // Host.serve installs its own socket factory, and this line replaces it.
        SSLContext defaultTrust = SSLContext.getInstance("TLS", "SunJSSE");
        defaultTrust.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTrust.getSocketFactory());
        start();
        assertClosesWith(CANT_LOAD);
    }

    @Test
    public void whiteTextIsKeptAndAWidgetThatWontOpenIsTold() throws Exception {
        // Order 7 matches no widget in this project. Clicking the button must then start nothing
        // and only show a toast.
        server = Host.serve(project("<app name='a'><label title='l' color='#FFFFFF'/>"
                + "<button title='b' order='7' color='#FFFFFF'/></app>"));
        start();
        Host.pump(() -> waitScreen.isFinishing());
        for (View v : views(TextView.class)) {
            assertEquals(Color.WHITE, ((TextView) v).getCurrentTextColor());
        }
        views(Button.class).get(0).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Can`t open this page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonAndTabOpenThePluginOfTheirOrder() throws Exception {
        server = Host.serveSample();
        start();
        Host.pump(() -> waitScreen.isFinishing());

        // The second button of the sample carries order 2. The intent must name the MediaPlugin
        // class and pass the decoded XML of the sample's widget of that order as WidgetData.
        views(Button.class).get(1).performClick();
        Intent media = shadowOf(app).getNextStartedActivity();
        assertEquals("com.peldelin.u12111p16178.embedded.MediaPlugin.MediaPlugin", media.getComponent().getClassName());
        assertEquals(Host.sampleWidget(2), media.getStringExtra("WidgetData"));
        assertTrue(media.getStringExtra("WidgetData").startsWith("<data><title>Harbour media</title>"));

        // Clicking the tab container itself, the last child, opens the widget of order 4.
        root().getChildAt(root().getChildCount() - 1).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals("com.peldelin.u12111p16178.embedded.MapPlugin.MapPlugin", map.getComponent().getClassName());
        assertEquals(Host.sampleWidget(4), map.getStringExtra("WidgetData"));
    }

    @Test
    public void closesWithoutAnSdCardOrNetwork() throws Exception {
        // No server is started here, so the app must close before any network access, and
        // stopServer skips the stop.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        // Null means AppBuilder never launched WaitScreen before showing the storage toast.
        assertNull(waitScreen);
        assertClosesWith("For work of the application an SD card needs to be inserted to the device.");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted again, a null active network leads to the second check, the
        // internet toast. waitScreen is still null from the first start, and start sets it only
        // when an activity is launched.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        start();
        assertNull(waitScreen);
        assertClosesWith("For work of the application need internet connection. Turn on wi-fi or mobile internet.");
    }

    @Test
    public void closesWhenNoInterfaceIsAtTheAddress() throws Exception {
        // An empty folder has no projects/16178.xml to serve, so the interface download fails.
        server = Host.serve(tmp.newFolder());
        start();
        assertClosesWith(CANT_LOAD);
        // Besides closing itself, AppBuilder must also finish the WaitScreen it launched.
        assertTrue(waitScreen.isFinishing());
    }

    @Test
    public void closesWhenTheInterfaceDoesNotParse() throws Exception {
        // The fontsize value is not a number, so the interface is served but cannot be parsed.
        server = Host.serve(project("<app name='broken'><label title='x' fontsize='big'/></app>"));
        start();
        assertClosesWith(CANT_LOAD);
    }

    @Test
    public void closesWhenAPartFailsToLoad() throws Exception {
        // The background and the image load, but the button's image is not in the folder. A single
        // failing part must close the app.
        server = Host.serve(project("<app name='a'><background color='#336699'/>"
                + "<image src='" + Host.SERVER + "/files/logo.png' x='0' y='0' width='10' height='10'/>"
                + "<button title='b' order='1' image='" + Host.SERVER + "/files/missing.png'/></app>"));
        start();
        assertClosesWith(CANT_LOAD);

        // Stopped first because Host.serve points the proxy settings at the new server.
        server.stop();
        server = Host.serve(project("<app name='a'><image src='" + Host.SERVER + "/files/missing.png'/></app>"));
        // Clears the CANT_LOAD toast from the first run. Otherwise assertClosesWith would match
        // the stale toast at once.
        ShadowToast.reset();
        start();
        assertClosesWith(CANT_LOAD);
    }

    @Test
    public void publicCallsShowEmbedAndReportDownloads() throws Exception {
        server = Host.serveSample();
        start();
        Host.pump(() -> waitScreen.isFinishing());
        app.showMsg("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        int views = root().getChildCount();
        app.embedObject(new TextView(app));
        assertEquals(views + 1, root().getChildCount());

        String path = Utils.newTempFilePath(app);
        // AppBuilder is passed in as the listener, so its showMsg toasts are how progress is
        // observed: "Started", then "Finish" on success.
        new DownloadHelper(app, Host.SERVER + "/files/logo.png", path, app, false, true).start();
        Host.pump(() -> "Finish".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Started"));
        // The logo must have been written to the temp path, not just reported.
        assertTrue(new File(path).length() > 0);
        // A name absent from the folder makes the server answer 404. The helper is expected to
        // report that status code as its toast.
        new DownloadHelper(app, Host.SERVER + "/files/none.png", path + "x", app, false, true).start();
        Host.pump(() -> "HTTP 404".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void partsReportOnceAndParserErrorsAreTold() throws Exception {
        File xml = tmp.newFile();
        Files.write(xml.toPath(), ("<app><background/><label title='l'/><tab label='t' order='2'/>"
                + "<widget order='2' name='MapPlugin' package='p'>PGRhdGEvPg==</widget></app>").getBytes());
        // One label, one tab of order 2 and one widget of order 2, plus a background with no
        // attributes.
        AppConfigure ac = new AppConfigureParser(xml.getPath()).parse();
        assertEquals("<data/>", Utils.fromBase64(ac.getWidgetAtIndex(2).getPluginXmlData()));
        int[] runs = new int[2];
        ac.getLabelAtIndex(0).setDownloadStatus(DownloadStatus.SUCCESS);
        // The first callback counts runs of the first Runnable passed here, the second counts runs
        // of the second. The label already reports SUCCESS before the callbacks are set, yet
        // nothing runs here.
        ac.setParameters(Robolectric.buildActivity(Activity.class).get(), () -> runs[0]++, () -> runs[1]++);
        assertEquals(0, runs[0]);
        ac.getTabAtIndex(0).setDownloadStatus(DownloadStatus.SUCCESS);
        // The tab reports SUCCESS and then FAILED. The assertions require the first callback
        // exactly once, and the later FAILED must not start the failure callback.
        ac.getTabAtIndex(0).setDownloadStatus(DownloadStatus.FAILED);
        assertEquals(1, runs[0]);
        assertEquals(0, runs[1]);

        Files.write(xml.toPath(), "<app><image src='a'/><image src='b'/><image src='c'/></app>".getBytes());
        ac = new AppConfigureParser(xml.getPath()).parse();
        ac.setParameters(Robolectric.buildActivity(Activity.class).get(), () -> runs[0]++, () -> runs[1]++);
        // Two of three images fail while the third never reports. The failure callback must run
        // once, and the success count stays at the 1 left from the first project.
        ac.getImageAtIndex(0).setDownloadStatus(DownloadStatus.FAILED);
        ac.getImageAtIndex(1).setDownloadStatus(DownloadStatus.FAILED);
        assertEquals(1, runs[0]);
        assertEquals(1, runs[1]);
        try {
            ac.getWidgetAtIndex(2);
            // An AssertionError is an Error, not a RuntimeException, so the catch below cannot
            // swallow it. The same holds inside the loop further down.
            throw new AssertionError("no widget of order 2");
        } catch (RuntimeException expected) {
        }

        AppConfigureParser missing = new AppConfigureParser(new File(tmp.getRoot(), "none.xml").getPath());
        // Built before the file is rewritten. The test relies on the file being read in parse, so
        // this parser sees the well-formed but wrong-rooted XML and must report ERROR_FORMAT.
        AppConfigureParser broken = new AppConfigureParser(xml.getPath());
        Files.write(xml.toPath(), "<interface/>".getBytes());
        for (AppConfigureParser acp : new AppConfigureParser[] {missing, broken}) {
            try {
                acp.parse();
                throw new AssertionError("parsed");
            } catch (RuntimeException expected) {
            }
        }
        // A file that does not exist must give ERROR_READ, not ERROR_FORMAT.
        assertEquals(AppConfigureParser.ERROR_READ, missing.getLastError());
        assertEquals(AppConfigureParser.ERROR_FORMAT, broken.getLastError());
    }
}
