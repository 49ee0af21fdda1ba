package com.selbetia.passconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selbetia.passconnect.testing.BackgroundJobs;
import com.selbetia.passconnect.testing.TestServer;
import com.selbetia.passconnect.ui.LaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start: runs the app under Robolectric, its host here. It starts the replacement server on
 * 127.0.0.1, points the settings at it, launches LaunchActivity as the launcher does (Robolectric
 * creates MainApplication from the manifest), follows each activity that the app starts until one
 * stays, prints each screen's class and title, and saves the last screen as target/start.png.
 * Run it with {@code mvn -q test-compile exec:exec@start}; the tests take the same path.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Activity screen = launch();
        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    /**
     * Starts the server and the app from the launcher's intent and follows the screens the app
     * opens.
     */
    public static Activity launch() {
        TestServer.startApp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.selbetia.passconnect", LaunchActivity.class.getName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return follow(launcher);
    }

    /**
     * Runs the activity of the intent, and each activity that it starts in turn, until one starts
     * none while the app settles (ten seconds of the main looper's time). Returns that one.
     */
    public static Activity follow(Intent intent) {
        while (true) {
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
            }
            System.out.println("Screen " + screen.getName() + ": " + activity.getTitle() + (activity.isFinishing() ? " (finished)" : ""));
            Intent next = settle();
            if (next == null) {
                return activity;
            }
            // The next screen covers this one, which is closed if it finished.
            if (!activity.isDestroyed()) {
                controller.pause().stop();
                if (activity.isFinishing()) {
                    controller.destroy();
                }
            }
            intent = next;
        }
    }

    /** Lets the app work for up to ten seconds of looper time; returns an activity it starts. */
    public static Intent settle() {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            BackgroundJobs.work();
        }
        return null;
    }
}
