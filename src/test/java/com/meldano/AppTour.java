package com.meldano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command, not a test of the suite (pom.xml leaves it out of `mvn test`): with
 * the stand-in server and the LOCAL env (LocalEnv), it launches the manifest's launcher activity,
 * follows the activities it starts, and for each screen prints its title and visible texts and
 * saves a PNG under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour extends StandInTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File folder = new File("target/screens");
        folder.mkdirs();
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Up to three seconds of the app's time, or until it opens the next screen.
            for (int turn = 0; turn < 30 && shadowOf(activity).peekNextStartedActivity() == null; turn++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(30);
            }
            System.out.println("== Screen " + screen + ": " + type.getSimpleName() + " \"" + activity.getTitle() + "\"");
            View root = activity.getWindow().getDecorView();
            List<View> videos = new ArrayList<>();
            printTexts(root, videos);
            if (activity instanceof FragmentActivity) {
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                        System.out.println("  dialog:");
                        printTexts(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), videos);
                    }
                }
            }
            File png = new File(folder, screen + "-" + type.getSimpleName() + ".png");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // A TextureView (the splash video) draws only with hardware acceleration, and in a
            // software canvas it blanks the whole picture, so it stays out of the picture.
            for (View video : videos) {
                video.setVisibility(View.INVISIBLE);
            }
            root.draw(new Canvas(bitmap));
            for (View video : videos) {
                video.setVisibility(View.VISIBLE);
            }
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + png);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Prints the texts of the visible views and collects the TextureViews.
     */
    private static void printTexts(View view, List<View> videos) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextureView) {
            videos.add(view);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  web page " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), videos);
            }
        }
    }
}
