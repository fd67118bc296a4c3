/*
 * Exercises the ImagesPlugin album against the sample server that Host.SampleServer starts for
 * each test. open launches the plugin with WidgetData and pumps the main looper until the grid
 * gets its click listener, the sign that loading is done. The tests then read the static
 * ImagesPlugin.ids list, the cached files on external storage, and the activities the grid and
 * image screens start. They cover image lists, a media RSS feed, failing downloads, unusable
 * storage, an interrupted downloader, invalid input, and the rules of ImagesXmlParser.
 */
package com.peldelin.u12111p16178.embedded.ImagesPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldelin.u12111p16178.Host;
import com.peldelin.u12111p16178.R;
import com.peldelin.u12111p16178.stubs.BuilderServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImagesPluginTest {
    @Rule
    public final Host.SampleServer served = new Host.SampleServer();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();


    private ImagesPlugin open(String widgetData) throws Exception {
        ImagesPlugin album = Robolectric.buildActivity(ImagesPlugin.class,
                new Intent().putExtra("WidgetData", widgetData)).setup().get();
        GridView grid = album.findViewById(R.id.embedded_images_gridview);
        // The listener is only attached once downloading has ended, so its presence is the wait
        // condition.
        Host.pump(() -> grid.getOnItemClickListener() != null);
        return album;
    }

    /**
     * Addresses the sample server by its loopback port rather than the shared host name. The feed
     * itself lists entries under that host name.
     */
    private String rssimg() {
        return "<data><rssimg>http://127.0.0.1:" + served.server.getPort() + "/feeds/photos.rss</rssimg></data>";
    }

    @Test
    public void gridShowsDownloadedThumbnails() throws Exception {
        ImagesPlugin album = open(Host.sampleWidget(3));
        // The sample widget of order 3 lists three images. Each must be downloaded, with both the
        // full file and its r-suffixed thumbnail present.
        assertEquals(3, ImagesPlugin.ids.size());
        for (ImageTitleDisc itd : ImagesPlugin.ids) {
            assertTrue(itd.isFileDownload());
            assertTrue(new File(itd.getImage()).isFile());
            assertTrue(new File(itd.getImage().replaceAll(".jpg", "r.jpg")).isFile());
        }
        GridView grid = album.findViewById(R.id.embedded_images_gridview);
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
        assertNotNull(((BitmapDrawable) cell.getDrawable()).getBitmap());
    }

    @Test
    public void entriesThatFailToDownloadAreDroppedWithoutAThumbnail() throws Exception {
        open("<data><img><url>" + Host.SERVER + "/files/photo1.jpg</url><title>kept</title></img>"
                + "<img><url>" + Host.SERVER + "/files/none.jpg</url></img><img><url>nope</url></img></data>");
        // Only the first entry survives. The second is a 404 and the third is not a URL, and the
        // kept entry keeps its title.
        assertEquals(1, ImagesPlugin.ids.size());
        assertEquals("kept", ImagesPlugin.ids.get(0).getTitle());
        File cache = new File(Environment.getExternalStorageDirectory(), ImgCacheDownloader.folder);
        // Neither failed entry may leave a thumbnail in the cache folder under these names.
        assertFalse(new File(cache, "httpharborline.examplefilesnoner.jpg").exists());
        assertFalse(new File(cache, "noper.jpg").exists());
    }

    @Test
    public void namesWithJpgInsideKeepTheirOwnThumbnails() throws Exception {
        File data = tmp.newFolder();
        new File(data, "files").mkdirs();
        Files.copy(new File("stubs/data/files/photo1.jpg").toPath(), new File(data, "files/ajpgb.jpg").toPath());
        Files.copy(new File("stubs/data/files/photo2.jpg").toPath(), new File(data, "files/cjpgb.jpg").toPath());
        BuilderServer server = Host.serve(data);
        try {
            ImagesPlugin album = open("<data><img><url>" + Host.SERVER + "/files/ajpgb.jpg</url></img>"
                    + "<img><url>" + Host.SERVER + "/files/cjpgb.jpg</url></img></data>");
            GridView grid = album.findViewById(R.id.embedded_images_gridview);
            Gallery gallery = Robolectric.buildActivity(Image.class).setup().get()
                    .findViewById(R.id.embedded_images_gallery);
            for (int i = 0; i < 2; i++) {
                // Unlike replaceAll at the top of the class, replace matches ".jpg" literally, so
                // ajpgb.jpg becomes ajpgbr.jpg. A regex dot would also match the "ajpg" inside the
                // name and give ar.jpg instead.
                String thumbnail = ImagesPlugin.ids.get(i).getImage().replace(".jpg", "r.jpg");
                assertTrue(new File(thumbnail).isFile());
                for (ImageView cell : new ImageView[] {(ImageView) grid.getAdapter().getView(i, null, grid),
                        (ImageView) gallery.getAdapter().getView(i, null, gallery)}) {
                    // Both the grid cell and the gallery cell of the same index must be decoded
                    // from that entry's own thumbnail path.
                    assertEquals(thumbnail, shadowOf(((BitmapDrawable) cell.getDrawable()).getBitmap()).getCreatedFromPath());
                }
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void unwritableStorageLeavesAnEmptyAlbum() throws Exception {
        // A regular file occupies this path on external storage. The plugin then has nowhere to
        // store images, and the album must come up with no entries.
        File image = new File(Environment.getExternalStorageDirectory(), "AppBuilder/ImagesPlugin/image");
        image.getParentFile().mkdirs();
        image.createNewFile();
        ImagesPlugin album = open(Host.sampleWidget(3));
        GridView grid = album.findViewById(R.id.embedded_images_gridview);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void interruptedDownloaderStillWaitsForEveryEntry() {
        ArrayList<ImageTitleDisc> itd = new ArrayList<ImageTitleDisc>();
        for (String name : new String[] {"photo1", "photo2"}) {
            itd.add(new ImageTitleDisc());
            itd.get(itd.size() - 1).addImage("", name, "", Host.SERVER + "/files/" + name + ".jpg", true);
        }
        // The interrupt flag is set before the call. The assertion after it shows the flag is
        // still set afterwards, and both entries must be marked downloaded despite it.
        Thread.currentThread().interrupt();
        assertTrue(new ImgCacheDownloader().DownloadFromUrl(itd, new Handler(Looper.getMainLooper())).isEmpty());
        assertTrue(Thread.interrupted());
        assertTrue(itd.get(0).isFileDownload() && itd.get(1).isFileDownload());
    }

    @Test
    public void albumFromAMediaRssFeed() throws Exception {
        open(rssimg());
        // The sample feed holds two items. Their titles and URLs come from the feed, and the
        // second image must be cached like any other.
        assertEquals(2, ImagesPlugin.ids.size());
        assertEquals("Quay", ImagesPlugin.ids.get(0).getTitle());
        assertEquals(Host.SERVER + "/files/photo2.jpg", ImagesPlugin.ids.get(1).getUrl());
        assertTrue(new File(ImagesPlugin.ids.get(1).getImage()).isFile());
    }

    @Test
    public void thumbnailOpensImageThenDescriptionAndZoom() throws Exception {
        ImagesPlugin album = open(Host.sampleWidget(3));
        GridView grid = album.findViewById(R.id.embedded_images_gridview);
        // Position 1 is the second thumbnail. The Image screen's title is expected to read it as 2
        // of 3.
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(album).getNextStartedActivity();
        Image image = Robolectric.buildActivity(Image.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beach    2 at 3", image.getTitle().toString());
        ImageView picture = image.findViewById(R.id.embedded_images_imageview_view);
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());

        // A plain click on the picture opens the Description screen with that image's text.
        picture.performClick();
        Description description = Robolectric.buildActivity(Description.class,
                shadowOf(image).getNextStartedActivity()).setup().get();
        assertEquals("The beach in summer.",
                ((TextView) description.findViewById(R.id.embedded_images_about_content)).getText().toString());

        long down = SystemClock.uptimeMillis();
        // A press held 900 ms on the looper clock counts as a long press. It must start only
        // ZoomImage and no second activity, as the null check after it shows.
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent zoomIntent = shadowOf(image).getNextStartedActivity();
        assertEquals(ZoomImage.class.getName(), zoomIntent.getComponent().getClassName());
        assertNull(shadowOf(image).getNextStartedActivity());
        ZoomImage zoom = Robolectric.buildActivity(ZoomImage.class, zoomIntent).setup().get();
        WebView web = zoom.findViewById(R.id.embedded_images_zoom_webview);
        // The zoom screen loads the cached copy through a file URL, not the remote address.
        assertEquals("file://" + ImagesPlugin.ids.get(1).getImage(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void invalidDataClosesTheScreen() throws Exception {
        // Without a WidgetData extra the toast appears during setup, but finishing is pumped for.
        ImagesPlugin none = Robolectric.buildActivity(ImagesPlugin.class).setup().get();
        assertEquals("Invalid input data", ShadowToast.getTextOfLatestToast());
        Host.pump(none::isFinishing);

        // Truncated XML fails inside the background parse, so both the "error. xml" toast and the
        // finish are awaited.
        ImagesPlugin broken = Robolectric.buildActivity(ImagesPlugin.class,
                new Intent().putExtra("WidgetData", "<data><img>")).setup().get();
        Host.pump(() -> "error. xml".equals(ShadowToast.getTextOfLatestToast()));
        Host.pump(broken::isFinishing);
    }

    @Test
    public void parserRules() {
        ImagesXmlParser parser = new ImagesXmlParser();
        parser.setData("<data><img><url>u1</url><title>a</title></img><img><url>u2</url><download>0</download></img>"
                + "<img><url>u3</url><download>1</download></img><img><url>u4</url><download>x</download></img></data>");
        ArrayList<ImageTitleDisc> itd = parser.parse();
        // A missing download tag and any value but 0 leave refresh on. Only "0" turns it off, and
        // a missing title becomes the empty string.
        assertTrue(itd.get(0).isRefresh());
        assertFalse(itd.get(1).isRefresh());
        assertEquals("", itd.get(1).getTitle());
        assertTrue(itd.get(2).isRefresh());
        assertTrue(itd.get(3).isRefresh());

        parser = new ImagesXmlParser();
        // When rssimg is present, the plain img entry appended after it is ignored, and only the
        // two feed items are returned, with refresh off.
        parser.setData(rssimg().replace("</data>", "<img><url>u1</url></img></data>"));
        itd = parser.parse();
        assertEquals(2, itd.size());
        assertEquals(Host.SERVER + "/files/photo1.jpg", itd.get(0).getUrl());
        assertEquals(Host.SERVER + "/files/photo2.jpg", itd.get(1).getUrl());
        assertFalse(itd.get(0).isRefresh());

        parser = new ImagesXmlParser();
        parser.setData("<data><rssimg>http://127.0.0.1:" + served.server.getPort() + "/feeds/none.rss</rssimg></data>");
        // A feed the server cannot find makes parse return null rather than an empty list.
        assertNull(parser.parse());
    }
}
