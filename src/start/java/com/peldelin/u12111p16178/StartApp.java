package com.peldelin.u12111p16178;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldelin.u12111p16178.stubs.BuilderServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android would, with Robolectric as the host: the SD card is mounted, the
 * builder's server is the stand-in from stubs/ (reached through the JVM's HTTP and HTTPS proxy settings), and
 * the started WaitScreen is opened. Once the interface is drawn, the screen is written to a PNG.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BuilderServer server = Host.serveSample();

        Activity app = Robolectric.buildActivity(AppBuilder.class).setup().get();
        Intent waitIntent = shadowOf(app).getNextStartedActivity();
        Activity waitScreen = Robolectric.buildActivity(WaitScreen.class, waitIntent).setup().get();
        Host.pump(() -> waitScreen.isFinishing() || app.isFinishing());
        server.stop();

        View root = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        System.out.println("Title: " + app.getTitle());
        System.out.println("Interface loaded: " + waitScreen.isFinishing());
        printTexts(app.findViewById(R.id.rootLayout));
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
