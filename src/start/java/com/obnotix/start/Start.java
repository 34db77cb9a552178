/*
 * Runs the app under Robolectric from a plain main method. main runs the single test through
 * JUnitCore, prints failure traces, and exits with 0 on success or 1 on failure. The test starts
 * PhpwindServer on port 8765 and builds LancherActivity, then polls until that screen starts
 * another activity. It then builds MainActivity from that intent and prints each screen's visible
 * view tree, and the server is stopped in finally whatever the outcome.
 */
package com.obnotix.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnotix.LancherActivity;
import com.obnotix.MainActivity;
import com.obnotix.common_utils.GlobalConfigure;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.PhpwindServer;

/**
 * The start: the server stand-in on loopback, then the app in its host (Robolectric): GlobalConfigure as the
 * Application, LancherActivity launched, its threads and timer let run until MainActivity shows.
 * Prints what each screen shows. Run with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalConfigure.class)
public class Start {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        if (!r.wasSuccessful())
            r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        PhpwindServer server = new PhpwindServer();
        server.start(8765);
        try {
            Activity lancher = Robolectric.buildActivity(LancherActivity.class).setup().get();
            show("LancherActivity", lancher);
            Intent next = null;
            // Polls at most 100 times with 100 ms sleeps, about ten seconds. Each pass lets
            // background threads run, then drains the main looper so their posted work executes.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
                next = Shadows.shadowOf(lancher).getNextStartedActivity();
            }
            // The latest toast is printed before the check, so it appears even when the launcher
            // never moves on.
            if (ShadowToast.getLatestToast() != null)
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            if (next == null)
                throw new AssertionError("the launcher did not open the main screen");
            // MainActivity is built from the captured intent so it receives that intent's extras.
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            ShadowLooper.idleMainLooper();
            show("MainActivity", main);
        } finally {
            server.stop();
        }
    }

    private static void show(String name, Activity a) {
        System.out.println("== " + name + (a.isFinishing() ? " (finishing)" : ""));
        print(a.getWindow().getDecorView(), "  ");
    }

    /**
     * Depth-first walk that skips invisible views along with their children. It prints TextViews
     * that have text, and otherwise only views with an ID. Indentation grows only below views with
     * an ID, so children of an unnamed container print at its level.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Views without a positive ID count as unnamed; View.NO_ID is -1.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + v.getClass().getSimpleName() + " " + id + ": " + ((TextView) v).getText());
        else if (!id.isEmpty())
            System.out.println(indent + v.getClass().getSimpleName() + " " + id);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
    }
}
