/*
 * Checks the table plugin's web screen and its download cache under Robolectric against the sample
 * server. The screen loads a non-empty url and ignores the description, or shows the description
 * as HTML when the url is empty, with different title and back-key behaviour in each case. The
 * cache writes under external storage, reuses a file unless told to refresh it, and signals the
 * handler it is given.
 */
package com.peldelin.u12111p16178.embedded.TablePlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.peldelin.u12111p16178.Host;
import com.peldelin.u12111p16178.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TablePluginTest {
    @Rule
    public final Host.SampleServer served = new Host.SampleServer();

    /**
     * Every screen gets the title Prices, which only shows when the description is displayed.
     */
    private TablePlWebView open(String url, String description) {
        return Robolectric.buildActivity(TablePlWebView.class, new Intent().putExtra("url", url)
                .putExtra("description", description).putExtra("title", "Prices")).setup().get();
    }

    @Test
    public void showsTheUrlOrTheDescription() {
        String url = Host.SERVER + "/pages/ferry.html";
        TablePlWebView page = open(url, "<b>ignored</b>");
        WebView web = page.findViewById(R.id.embedded_table_webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("Loading...", page.getTitle().toString());
        // Full progress replaces Loading... with the page title, and back with history goes back
        // in the WebView and consumes the key.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(web.getTitle(), page.getTitle().toString());
        shadowOf(web).setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // With an empty url the description is loaded as data and the back key never reaches
        // goBack.
        TablePlWebView html = open("", "<b>Adult</b> 5 EUR");
        web = html.findViewById(R.id.embedded_table_webView);
        assertEquals("<b>Adult</b> 5 EUR", shadowOf(web).getLastLoadData().data);
        assertEquals("Prices", html.getTitle().toString());
        shadowOf(web).setCanGoBack(true);
        html.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void cachesDownloadsReusesThemAndRewrites() throws Exception {
        // Reference bytes for the served logo, read relative to the working directory.
        byte[] logo = Files.readAllBytes(new File("stubs/data/files/logo.png").toPath());
        Handler handler = new Handler(Looper.getMainLooper());
        CachedDownload cache = new CachedDownload();
        cache.SetCacheFolder("/Table");
        // The folder is relative to external storage, and a download posts a message with what 1
        // to the handler.
        String path = cache.DownloadImageFromUrl(Host.SERVER + "/files/logo.png", handler, false);
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Table/"));
        assertArrayEquals(logo, Files.readAllBytes(new File(path).toPath()));
        assertTrue(handler.hasMessages(1));

        // Overwriting the file shows that a second call with false reuses it, while true downloads
        // it again.
        Files.write(new File(path).toPath(), "cached".getBytes());
        assertEquals(path, cache.DownloadImageFromUrl(Host.SERVER + "/files/logo.png", handler, false));
        assertEquals("cached", new String(Files.readAllBytes(new File(path).toPath())));
        cache.DownloadImageFromUrl(Host.SERVER + "/files/logo.png", handler, true);
        assertArrayEquals(logo, Files.readAllBytes(new File(path).toPath()));

        // A bare name that is not a URL, and a folder below a plain file named Blocked, both yield
        // a path with no file behind it.
        assertFalse(new File(cache.DownloadImageFromUrl("logo.png", handler, false)).exists());
        new File(Environment.getExternalStorageDirectory(), "Blocked").createNewFile();
        cache.SetCacheFolder("/Blocked/cache");
        assertFalse(new File(cache.DownloadImageFromUrl(Host.SERVER + "/files/logo.png", handler, false)).exists());
    }
}
