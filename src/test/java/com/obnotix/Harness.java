package com.obnotix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.SpannableString;
import android.widget.EditText;

import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_login.LoginActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PhpwindServer;

/** Starts the server stand-in for each test and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected PhpwindServer server;

    @Before
    public void startServer() throws Exception {
        server = new PhpwindServer();
        // A new server is started for every test on 8765, the address these tests' attachment URLs
        // use.
        server.start(8765);
    }

    @After
    public void stopServer() {
        // Stopping after each test lets the next one bind the port again.
        server.stop();
    }

    /** Lets the main looper and the app's threads run until cond holds (at most 15 s). */
    protected static void waitFor(String what, BooleanSupplier cond) {
        // This is wall-clock time, not the looper's, because the app's own threads run in real
        // time. The budget is 15000 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper clock 50 ms, so delayed posts run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean())
                return;
            try {
                // Sleeping gives background threads real time to progress between the looper
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so a timeout ends the test and names what never happened.
        fail("timed out waiting for " + what);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    /** Starts the activity and lets its first frame be laid out, as a user sees it. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        // 100 ms of looper time lets delayed work from the first frame run before the caller uses
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    /** An app on the device that takes shared pictures; its label is styled text, as an app's label may be. */
    protected static void installGallery() {
        ResolveInfo gallery = new ResolveInfo();
        gallery.nonLocalizedLabel = new SpannableString("Gallery");
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Share";
        shadowOf(GlobalConfigure.getInstance().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), gallery);
    }

    /** Logs in through the login screen; returns the security key the app stored. */
    protected static String login(String name, String password) {
        LoginActivity a = start(LoginActivity.class);
        ((EditText) a.findViewById(R.id.username_text)).setText(name);
        ((EditText) a.findViewById(R.id.password_text)).setText(password);
        a.findViewById(R.id.login_button).performClick();
        // The login screen finishes only once the login has been answered.
        waitFor("login", a::isFinishing);
        return GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
    }
}
