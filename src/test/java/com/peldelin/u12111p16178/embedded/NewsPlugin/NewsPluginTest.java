/*
 * Exercises the news plugin under Robolectric against the sample server. It covers building the
 * list from widget data or from an RSS or Atom feed, opening a tapped entry in the web view or the
 * event screen, keeping the list across recreation, the error toasts, and PostItem's date and text
 * handling. open stores the controller and the list view in fields that item and awaitImages read,
 * so those helpers must run after open and always refer to the latest screen. awaitImages treats
 * the adapter's showImages flag as the sign that image downloads are done.
 */
package com.peldelin.u12111p16178.embedded.NewsPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.webkit.WebView;

import com.peldelin.u12111p16178.Host;
import com.peldelin.u12111p16178.R;

import java.io.File;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsPluginTest {
    @Rule
    public final Host.SampleServer served = new Host.SampleServer();
    /**
     * Set by open, so a test can recreate the activity through it.
     */
    private ActivityController<NewsPlugin> controller;
    private ListView list;


    private NewsPlugin open(String widgetData) {
        controller = Robolectric.buildActivity(NewsPlugin.class, new Intent().putExtra("WidgetData", widgetData)).setup();
        list = controller.get().findViewById(R.id.embedded_news_list);
        return controller.get();
    }

    private void awaitImages() throws Exception {
        Host.pump(() -> list.getAdapter() != null && ((postAdapter) list.getAdapter()).showImages);
    }

    private PostItem item(int position) {
        return (PostItem) list.getAdapter().getItem(position);
    }

    @Test
    public void listsNewsAndEventsWithColourBackgroundAndCachedImages() throws Exception {
        // Sample 1 gives one news entry and one event, both with a cached image, and a background
        // on the main layout.
        NewsPlugin news = open(Host.sampleWidget(1));
        awaitImages();
        assertEquals("Harbour news", news.getTitle().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(new File(item(0).pathFile).isFile());
        View row = list.getAdapter().getView(0, null, list);
        TextView title = row.findViewById(R.id.embedded_news_post_title);
        assertEquals("Ferry timetable changes", title.getText().toString());
        assertEquals(0xFF1A237E, title.getCurrentTextColor());
        assertNotNull(((ImageView) row.findViewById(R.id.embedded_news_image)).getDrawable());
        View event = list.getAdapter().getView(1, null, list);
        assertNotNull(((ImageView) event.findViewById(R.id.embedded_news_image)).getDrawable());
        assertNotNull(news.findViewById(R.id.embedded_news_linearmain).getBackground());
    }

    @Test
    public void readsRssAndAtomFeeds() throws Exception {
        // Feed URLs go in an rss element, and the same element serves for the Atom feed below.
        open("<data><rss>" + Host.SERVER + "/feeds/news.rss</rss></data>");
        awaitImages();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Storm warning", item(0).title);
        // The description comes back from getDescriptionParse as plain text, and a date string
        // that cannot be parsed is returned unchanged.
        assertEquals("Ferries may be late.", item(0).getDescriptionParse());
        assertEquals(Host.SERVER + "/pages/ferry.html", item(0).link);
        assertEquals("Sometime in spring", item(1).getDate());

        open("<data><rss>" + Host.SERVER + "/feeds/news.atom</rss></data>");
        awaitImages();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("New pier opened", item(0).title);
        assertEquals(Host.SERVER + "/pages/ferry.html", item(0).link);
    }

    @Test
    public void tapsOpenTheLinkOrTheEvent() throws Exception {
        NewsPlugin news = open(Host.sampleWidget(1));
        awaitImages();
        // Entry 0 is plain news and opens NewsWebView on its link; entry 1 is an event and opens
        // NewsDiscription instead.
        list.performItemClick(null, 0, 0);
        Intent web = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsWebView.class.getName(), web.getComponent().getClassName());
        NewsWebView page = Robolectric.buildActivity(NewsWebView.class, web).setup().get();
        WebView webView = page.findViewById(R.id.embedded_news_webView);
        assertEquals(Host.SERVER + "/pages/ferry.html", shadowOf(webView).getLastLoadedUrl());

        list.performItemClick(null, 1, 1);
        Intent discription = shadowOf(news).getNextStartedActivity();
        NewsDiscription screen = Robolectric.buildActivity(NewsDiscription.class, discription).setup().get();
        assertEquals("Winter market", ((TextView) screen.findViewById(R.id.embedded_news_d_title)).getText().toString());
        // The description is shown with its entity decoded, and the date text must equal the
        // item's getDate and not be empty.
        assertEquals("Stalls along the quay & mulled wine.",
                ((TextView) screen.findViewById(R.id.embedded_news_d_discription)).getText().toString());
        assertEquals(item(1).getDate(), ((TextView) screen.findViewById(R.id.embedded_news_d_date)).getText().toString());
        assertTrue(item(1).getDate().length() > 0);
    }

    @Test
    public void keepsTheListWhenRecreated() throws Exception {
        open(Host.sampleWidget(1));
        awaitImages();
        // recreate builds a new activity, so the list is looked up again; the count, the title and
        // the event flag must survive.
        controller.recreate();
        list = controller.get().findViewById(R.id.embedded_news_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Winter market", item(1).title);
        assertTrue(item(1).isevent);
    }

    @Test
    public void reportsMissingDataAndMissingFeed() throws Exception {
        // A null extra gives the invalid-data toast and closes the screen; a feed URL with nothing
        // behind it leaves the screen open, with the message as both toast and title.
        NewsPlugin news = open(null);
        assertEquals("Invalid input data", ShadowToast.getTextOfLatestToast());
        Host.pump(news::isFinishing);

        news = open("<data><rss>" + Host.SERVER + "/feeds/none.rss</rss></data>");
        Host.pump(() -> "RSS chanel not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("RSS chanel not found", news.getTitle().toString());
    }

    @Test
    public void postItemDatesAndText() {
        // The default zone is pinned to UTC so formatted times stay stable, and it is restored in
        // finally so later tests see the usual zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            PostItem item = new PostItem();
            item.setDate(1764579900000L); // 2025-12-01 09:05 UTC
            assertEquals("01.12.2025 09:05", item.getDate());
            assertEquals("01.12", item.getDayMounth());
            // Format 1 puts the month first and adds AM/PM, while 7 gives the same output as the
            // default.
            item.setDateformat(1);
            assertEquals("12/01/2025 09:05 AM", item.getDate());
            assertEquals("12/01", item.getDayMounth());
            item.setDateformat(7);
            assertEquals("01.12.2025 09:05", item.getDate());

            // setDate(String) takes an RFC 822 style date and applies its offset, so 10:05 +0100
            // becomes 09:05 UTC; an ISO date without a time returns false.
            assertTrue(item.setDate("Mon, 01 Dec 2025 10:05:00 +0100"));
            assertEquals("01.12.2025 09:05", item.getDate());
            assertTrue(!item.setDate("2025-12-01"));

            // After clear, parsedate accepts an ISO instant; text it cannot parse is kept as the
            // date, with an empty day and month.
            item.clear();
            item.parsedate("2025-12-01T09:05:00Z");
            assertEquals("01.12.2025 09:05", item.getDate());
            item.parsedate("next Friday");
            assertEquals("next Friday", item.getDate());
            assertEquals("", item.getDayMounth());

            // getTitleParse drops the tags, decodes &amp; and trims, which leaves Fish & chips.
            item.title = "<b>Fish &amp; chips</b> <img src='x.png'/>";
            assertEquals("Fish & chips", item.getTitleParse());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
