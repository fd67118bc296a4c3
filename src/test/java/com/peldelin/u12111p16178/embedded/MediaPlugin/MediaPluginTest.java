/*
 * Exercises the media plugin screens under Robolectric against the sample server run by the
 * SampleServer rule. It covers the list of audio, video and YouTube items, the music and video
 * players with their play, stop, skip and seek controls, the web viewer, and the error paths. The
 * helpers open each screen and drive it by clicks, seeks and synthetic taps. Each action is
 * followed by idling the main looper so posted work has run before the assertions. Robolectric
 * records started activities without launching them, so tests that follow a tap build the player
 * again from the same extras.
 */
package com.peldelin.u12111p16178.embedded.MediaPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.peldelin.u12111p16178.Host;
import com.peldelin.u12111p16178.R;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {
    /**
     * Audio URL shared by the sample list, the media info registered in openMusic and the raw
     * widget XML below; badAudioSourceClosesThePlayer relies on a source that has no registered
     * media info failing.
     */
    private static final String RADIO = Host.SERVER + "/files/radio.mp3";
    @Rule
    public final Host.SampleServer served = new Host.SampleServer();
    /**
     * Controller of the last player built by openMusic, kept so a test can destroy that activity.
     */
    private ActivityController<MusicPlayer> music;

    /**
     * Opens the list for sample widget 2 and waits until the adapter exists and its showImages
     * flag is set, the point at which the tests treat the cover downloads as done.
     */
    private MediaPlugin openSample() throws Exception {
        MediaPlugin media = Robolectric.buildActivity(MediaPlugin.class,
                new Intent().putExtra("WidgetData", Host.sampleWidget(2))).setup().get();
        Host.pump(() -> media.getListAdapter() != null && ((postAdapter) media.getListAdapter()).showImages);
        return media;
    }

    /**
     * Registers the duration in ms with zero preparation delay before the activity is built,
     * because the player already plays after setup; the position and progress arithmetic in the
     * tests depends on this duration.
     */
    private MusicPlayer openMusic(int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new ShadowMediaPlayer.MediaInfo(duration, 0));
        music = Robolectric.buildActivity(MusicPlayer.class,
                new Intent().putExtra("link", RADIO).putExtra("title", "Harbour radio")).setup();
        return music.get();
    }

    /**
     * Builds the video player for the tour clip, then gives its VideoView the duration that the
     * skip and seek assertions depend on.
     */
    private VideoPlayer openVideo(int duration) {
        VideoPlayer video = Robolectric.buildActivity(VideoPlayer.class,
                new Intent().putExtra("link", Host.SERVER + "/files/tour.mp4")).setup().get();
        shadowOf((VideoView) video.findViewById(R.id.embedded_media_videoView1)).setDuration(duration);
        return video;
    }

    /**
     * Both helpers idle the main looper after acting so work the activity posts has run before the
     * caller asserts.
     */
    private static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void seek(MediaPlayer mp, int position) {
        mp.seekTo(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the bar where the given progress lies. */
    private static void touch(SeekBar bar, int progress) {
        // Places x at progress/99 of the track between the paddings, so 0 hits the left end and 99
        // the right end; the expected positions then follow (duration / 100) * progress in integer
        // steps, e.g. 50 on 60000 ms gives 30000.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / 99f;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart, form a single tap rather than a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsAudioAndVideoWithCachedCovers() throws Exception {
        MediaPlugin media = openSample();
        assertEquals("Harbour media", media.getTitle().toString());
        postAdapter adapter = (postAdapter) media.getListAdapter();
        // Sample 2 yields three items: two with downloaded covers and a third whose row shows the
        // bundled video icon.
        assertEquals(3, adapter.getCount());
        assertTrue(new File(adapter.getItem(0).pathcover).isFile());
        assertTrue(new File(adapter.getItem(1).pathcover).isFile());
        View row = adapter.getView(2, null, media.getListView());
        assertEquals("Lighthouse film", ((TextView) row.findViewById(R.id.embedded_media_post_title)).getText().toString());
        ImageView icon = row.findViewById(R.id.embedded_media_image);
        // The icon is identified by the resource it was created from, so a downloaded cover would
        // fail this check.
        assertEquals(R.drawable.embedded_media_video, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertNotNull(((ImageView) adapter.getView(0, null, media.getListView())
                .findViewById(R.id.embedded_media_image)).getDrawable());
    }

    @Test
    public void audioItemPlaysInMusicPlayerWithItsControls() throws Exception {
        MediaPlugin media = openSample();
        // Item 0 is audio; the tap only records the start request, which the shadow hands back
        // with its extras.
        media.getListView().performItemClick(null, 0, 0);
        Intent intent = shadowOf(media).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(RADIO, intent.getStringExtra("link"));

        // The recorded intent is not launched, so the player is built here with the same link.
        MusicPlayer player = openMusic(60000);
        // The MediaPlayer is read from the private field by name, so renaming that field breaks
        // these tests.
        MediaPlayer mp = ReflectionHelpers.getField(player, "musicplayer");
        assertTrue(mp.isPlaying());
        // Advancing the clock 10 s lets playback and the progress updates run; the bar must read
        // position * 100 / 60000, e.g. 10000 ms gives 16.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int position = mp.getCurrentPosition();
        assertEquals(position * 100 / 60000, ((SeekBar) player.findViewById(R.id.embedded_media_seekBar)).getProgress());
        // Next skips 3000 ms forward and previous 3000 ms back, so the pair returns to the
        // captured position.
        click(player, R.id.embedded_media_nextbutt);
        assertEquals(position + 3000, mp.getCurrentPosition());
        click(player, R.id.embedded_media_prevbutt);
        assertEquals(position, mp.getCurrentPosition());
        // A tap at 50 on the 60000 ms track seeks to 600 * 50 = 30000.
        touch((SeekBar) player.findViewById(R.id.embedded_media_seekBar), 50);
        assertEquals(30000, mp.getCurrentPosition());
        click(player, R.id.embedded_media_plaupausbutt);
        assertFalse(mp.isPlaying());
        click(player, R.id.embedded_media_plaupausbutt);
        assertTrue(mp.isPlaying());
        // Stop both halts playback and rewinds to 0.
        click(player, R.id.embedded_media_stopbutt);
        assertFalse(mp.isPlaying());
        assertEquals(0, mp.getCurrentPosition());
        // Playing again after stop, then destroying, must still release the player into END;
        // EMULATE makes the shadow treat calls in an invalid state as a real player would instead
        // of ignoring them, and the two idle seconds run any work still queued after release.
        click(player, R.id.embedded_media_plaupausbutt);
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        music.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void aCoverThatWontDownloadLeavesTheOthers() throws Exception {
        // Raw widget XML with two audio items, the first with a cover that is not a URL; the
        // second cover must still be downloaded.
        MediaPlugin media = Robolectric.buildActivity(MediaPlugin.class, new Intent().putExtra("WidgetData",
                "<data><video><title>a</title><astrm>" + RADIO + "</astrm><cover>nope</cover></video>"
                + "<video><title>b</title><astrm>" + RADIO + "</astrm><cover>" + Host.SERVER + "/files/cover1.jpg</cover></video></data>"))
                .setup().get();
        Host.pump(() -> media.getListAdapter() != null && ((postAdapter) media.getListAdapter()).showImages);
        assertTrue(new File(((postAdapter) media.getListAdapter()).getItem(1).pathcover).isFile());
    }

    @Test
    public void badAudioSourceClosesThePlayer() throws Exception {
        // none.mp3 has no registered media info, so the source fails during setup and the player
        // shows the toast.
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class,
                new Intent().putExtra("link", Host.SERVER + "/files/none.mp3")).setup().get();
        assertEquals("Invalid audio source", ShadowToast.getTextOfLatestToast());
        // Each control is pressed by raw touch events and the bar is tapped after the failure;
        // none of this may throw, and after six idle seconds the activity must be finishing.
        for (int id : new int[] {R.id.embedded_media_plaupausbutt, R.id.embedded_media_stopbutt,
                R.id.embedded_media_nextbutt, R.id.embedded_media_prevbutt}) {
            long now = SystemClock.uptimeMillis();
            player.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            player.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        touch((SeekBar) player.findViewById(R.id.embedded_media_seekBar), 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(player.isFinishing());
    }

    @Test
    public void videoItemPlaysInVideoPlayerWithItsControls() throws Exception {
        MediaPlugin media = openSample();
        media.getListView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(media).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(Host.SERVER + "/files/tour.mp4", intent.getStringExtra("link"));

        // Built again from the same link because the recorded intent is not launched; the duration
        // is set after setup and before any skip or seek.
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class,
                new Intent().putExtra("link", Host.SERVER + "/files/tour.mp4")).setup();
        VideoPlayer player = controller.get();
        VideoView view = player.findViewById(R.id.embedded_media_videoView1);
        shadowOf(view).setDuration(60000);
        assertEquals(Host.SERVER + "/files/tour.mp4", shadowOf(view).getVideoPath());
        click(player, R.id.embedded_media_Vplaupausbutt);
        assertTrue(view.isPlaying());
        // From 10000 ms, next gives 13000 and previous gives 10000 again; a tap at 25 then seeks
        // to 600 * 25 = 15000.
        view.seekTo(10000);
        click(player, R.id.embedded_media_Vnextbutt);
        assertEquals(13000, view.getCurrentPosition());
        click(player, R.id.embedded_media_Vprevbutt);
        assertEquals(10000, view.getCurrentPosition());
        touch((SeekBar) player.findViewById(R.id.embedded_media_VseekBar), 25);
        assertEquals(15000, view.getCurrentPosition());
        click(player, R.id.embedded_media_Vstopbutt);
        assertFalse(view.isPlaying());
        assertEquals(0, view.getCurrentPosition());
        controller.destroy();
        // After destroy no message with what 0 may remain on the player's handler, so no progress
        // update runs on the destroyed screen.
        assertFalse(((android.os.Handler) ReflectionHelpers.getField(player, "handler")).hasMessages(0));
    }

    @Test
    public void youTubeItemOpensTheAppElseAViewIntent() throws Exception {
        MediaPlugin media = openSample();
        String url = "http://www.youtube.com/watch?v=harbour";
        // Item 2 holds a YouTube link: first the app's player component is started with the URL as
        // data, and the screen turns to landscape.
        media.getListView().performItemClick(null, 2, 2);
        Intent app = shadowOf(media).getNextStartedActivity();
        assertEquals("com.google.android.youtube.PlayerActivity", app.getComponent().getClassName());
        assertEquals(url, app.getDataString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, media.getRequestedOrientation());

        media.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // With checkActivities(true) the shadow rejects starts that no activity resolves, so the
        // app component fails and the code falls back to a plain VIEW intent; the registered
        // browser lets that fallback start, and the orientation set just before must stay as it
        // was.
        shadowOf(media.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.View";
        shadowOf(media.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        media.getListView().performItemClick(null, 2, 2);
        Intent view = shadowOf(media).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, media.getRequestedOrientation());
    }

    @Test
    public void webViewerLoadsTheUrlAndTakesItsTitle() {
        String url = Host.SERVER + "/pages/ferry.html";
        MediaWebViewer viewer = Robolectric.buildActivity(MediaWebViewer.class, new Intent().putExtra("Url", url)).setup().get();
        WebView web = viewer.findViewById(R.id.embedded_media_webView1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The title reads Loading... until onPageFinished copies the WebView's title;
        // shouldOverrideUrlLoading must load the next page in the same view.
        assertEquals("Loading...", viewer.getTitle().toString());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(web.getTitle(), viewer.getTitle().toString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Host.SERVER + "/pages/next.html");
        assertEquals(Host.SERVER + "/pages/next.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void invalidDataClosesTheScreen() throws Exception {
        // Without any WidgetData the screen shows the toast and then finishes, which pump waits
        // for.
        MediaPlugin media = Robolectric.buildActivity(MediaPlugin.class).setup().get();
        assertEquals("Invalid input data", ShadowToast.getTextOfLatestToast());
        Host.pump(media::isFinishing);

        ShadowToast.reset();
        // An item with both url and astrm is rejected as invalid input too; here the toast is
        // awaited as well as the finish.
        MediaPlugin both = Robolectric.buildActivity(MediaPlugin.class, new Intent().putExtra("WidgetData",
                "<data><video><title>t</title><url>" + RADIO + "</url><astrm>" + RADIO + "</astrm></video></data>"))
                .setup().get();
        Host.pump(() -> "Invalid input data".equals(ShadowToast.getTextOfLatestToast()));
        Host.pump(both::isFinishing);
    }

    @Test
    public void skipsAndSeeksStopAtTheEdges() {
        // On a 10000 ms track next from 8000 stops at 10000, and previous from 1200 stops at 0.
        MusicPlayer music = openMusic(10000);
        MediaPlayer mp = ReflectionHelpers.getField(music, "musicplayer");
        seek(mp, 8000);
        click(music, R.id.embedded_media_nextbutt);
        assertEquals(10000, mp.getCurrentPosition());
        seek(mp, 1200);
        click(music, R.id.embedded_media_prevbutt);
        assertEquals(0, mp.getCurrentPosition());
        // After the two toggles the player must not be playing, and a bar tap then leaves the
        // position at 0.
        click(music, R.id.embedded_media_plaupausbutt);
        click(music, R.id.embedded_media_plaupausbutt);
        assertFalse(mp.isPlaying());
        touch((SeekBar) music.findViewById(R.id.embedded_media_seekBar), 50);
        assertEquals(0, mp.getCurrentPosition());

        // A duration of 10050 exposes the bar mapping: 99 seeks to (10050 / 100) * 99 = 9900, not
        // 99% of 10050; next from 9000 clamps to 10050, and previous from 2999 clamps to 0.
        VideoPlayer video = openVideo(10050);
        VideoView view = video.findViewById(R.id.embedded_media_videoView1);
        click(video, R.id.embedded_media_Vplaupausbutt);
        view.seekTo(9000);
        click(video, R.id.embedded_media_Vnextbutt);
        assertEquals(10050, view.getCurrentPosition());
        view.seekTo(2999);
        click(video, R.id.embedded_media_Vprevbutt);
        assertEquals(0, view.getCurrentPosition());
        touch((SeekBar) video.findViewById(R.id.embedded_media_VseekBar), 99);
        assertEquals(9900, view.getCurrentPosition());
    }
}
