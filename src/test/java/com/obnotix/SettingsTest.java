/*
 * Exercises the settings, password, profile, share and about screens end to end under Robolectric,
 * using the Harness helpers (start, login, waitFor, nextStarted, idle, installGallery) and its
 * in-process server, whose users map shows what each request changed. Each test drives the real
 * views by clicking them. Steps that go through the server run asynchronously, so results are
 * polled with waitFor rather than asserted at once. The RecordingWebView shadow lets tests see
 * what the app loads into its WebViews, including the javascript: calls it makes to the pages.
 */
package com.obnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.obnotix.common_ui.AboutAppActivity;
import com.obnotix.common_ui.ChangePasswordActivity;
import com.obnotix.common_ui.SettingActivity;
import com.obnotix.common_ui.ShareAppActivity;
import com.obnotix.common_ui.SwitchButton;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_private.UserActivity;
import com.obnotix.user_private.UserPrivateActivity;
import com.obnotix.user_private.UserSexActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs RecordingWebView as WebView's shadow for every test here, so RecordingWebView.urls and
 * finish work on any WebView the activities create.
 */
@Config(shadows = RecordingWebView.class)
public class SettingsTest extends Harness {
    /**
     * Looks up the row first and then the child id inside it, because the rows share child ids
     * such as item_content, and a window-wide findViewById would return the first row's child.
     */
    private static String text(View root, int row, int id) {
        return ((TextView) root.findViewById(row).findViewById(id)).getText().toString();
    }

    @Test
    public void clearingTheCacheShowsItsSizeBeforeAndAfter() throws Exception {
        // The 4096-byte file is written before the activity starts, so the size shown at creation
        // already counts it: 4096 bytes is displayed as "4 KB".
        File dir = new File(GlobalConfigure.getInstance().getCacheDir(), "imagecache");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "picture"));
        out.write(new byte[4096]);
        out.close();
        SettingActivity s = start(SettingActivity.class);
        assertEquals("4 KB", text(s.getWindow().getDecorView(), R.id.clear_cache, R.id.item_content));
        s.findViewById(R.id.clear_cache).performClick();
        // Clearing finishes asynchronously, so the label is polled until it reads "0 KB". The next
        // assertion also needs the directory itself to survive, since dir.list() on a missing
        // directory returns null.
        waitFor("the cache to clear", () -> text(s.getWindow().getDecorView(), R.id.clear_cache, R.id.item_content).equals("0 KB"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void theCustomFontReachesTheOpenPagesOnReturn() {
        // Reaches the first page's inner WebView through the private mwebList field, so its
        // recorded urls can be checked after the round trip through settings.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        List<View> pages = ReflectionHelpers.getField(c.get(), "mwebList");
        WebView hot = ((PullToRefreshWebView) pages.get(0)).getRefreshableView();
        // Reports the page as loaded, as a real page load would, so the app's WebViewClient runs
        // its onPageFinished handling before the font change.
        RecordingWebView.finish(hot);
        // Pausing and stopping the main activity mirrors it being covered by the settings screen,
        // which the later restart undoes.
        c.pause().stop();
        SettingActivity s = start(SettingActivity.class);
        ((SwitchButton) s.findViewById(R.id.font_switch)).setChecked(true);
        // The switch must persist the choice immediately, not when settings closes, since the main
        // activity is resumed while settings is still open.
        assertTrue(GlobalConfigure.getInstance().getConfigureService().isFontCustom());
        c.restart().start().resume();
        List<String> urls = RecordingWebView.urls(hot);
        // The setFont call must be the last url recorded on resume, carrying the new value true.
        assertEquals("javascript:wind.setFont(true)", urls.get(urls.size() - 1));
    }

    @Test
    public void loggingOutClearsTheLoginAndReturnsToTheMainScreen() {
        login("admin", "admin123");
        SettingActivity s = start(SettingActivity.class);
        s.findViewById(R.id.logout).performClick();
        // After logout the stored security key must be gone and the user id reset to -1.
        assertNull(GlobalConfigure.getInstance().getConfigureService().getSecurityKey());
        assertEquals(-1, GlobalConfigure.getInstance().getConfigureService().getLoginUserID());
        // Logout must open MainActivity and finish the settings screen.
        assertEquals(MainActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void changingThePasswordChecksTheOldOneAndTheNewOneLogsIn() {
        login("admin", "admin123");
        SettingActivity s = start(SettingActivity.class);
        s.findViewById(R.id.change_password).performClick();
        // The password screen is started from the exact intent that settings fired.
        ChangePasswordActivity c = start(ChangePasswordActivity.class, nextStarted(s));
        ((EditText) c.findViewById(R.id.old_password_editText)).setText("nope");
        ((EditText) c.findViewById(R.id.new_password_editText)).setText("secret99");
        ((EditText) c.findViewById(R.id.renew_password_editText)).setText("secret99");
        c.findViewById(R.id.ok_button).performClick();
        // The old password is checked against the server asynchronously, hence the wait for this
        // literal refusal toast.
        waitFor("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) c.findViewById(R.id.old_password_editText)).setText("admin123");
        ((EditText) c.findViewById(R.id.renew_password_editText)).setText("secret98");
        c.findViewById(R.id.ok_button).performClick();
        waitFor("the mismatch", () -> "两次输入的新密码不一致".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) c.findViewById(R.id.renew_password_editText)).setText("secret99");
        // With all three fields consistent, the change must finish the screen, show the success
        // string and replace the server's stored password.
        c.findViewById(R.id.ok_button).performClick();
        waitFor("the change", c::isFinishing);
        assertEquals(c.getString(R.string.change_password_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("secret99", server.users.get("admin").password);
    }

    @Test
    public void theUserPageUploadsAPortraitThatTheSlideMenuShows() throws Exception {
        login("admin", "admin123");
        UserActivity u = start(UserActivity.class);
        assertEquals("admin", ((TextView) u.findViewById(R.id.username_textView)).getText().toString());
        // The portrait click opens a menu, and item 0 leads to a picker started for a result,
        // which is answered with an album holding me.png and then a successful crop.
        u.findViewById(R.id.portrait_imageView).performClick();
        AccountsTest.chooseMenuItem(u, 0);
        ShadowActivity.IntentForResult pick = shadowOf(u).getNextStartedActivityForResult();
        shadowOf(u).receiveResult(pick.intent, Activity.RESULT_OK, AccountsTest.album(AccountsTest.picture("me.png")));
        AccountsTest.crop(u, Activity.RESULT_OK);
        // The upload is seen when the server's avatar no longer equals the default. Separately,
        // the local user record must then get a portrait path that exists on disk.
        waitFor("the upload", () -> !server.users.get("admin").avatar.equals("avatar_default.png"));
        waitFor("the stored portrait", () -> GlobalConfigure.getInstance().getStorageService().getUserInfo("admin").userPortrait != null);
        assertTrue(new File(GlobalConfigure.getInstance().getStorageService().getUserInfo("admin").userPortrait).exists());
    }

    @Test
    public void theUserPageChangesTheSexAndOpensTheUsersPages() {
        login("admin", "admin123");
        UserActivity u = start(UserActivity.class);
        u.findViewById(R.id.sex_LinearLayout).performClick();
        ShadowActivity.IntentForResult sex = shadowOf(u).getNextStartedActivityForResult();
        // The sex screen receives the current value through the "sex" extra, 0 here before any
        // change.
        assertEquals(0, sex.intent.getIntExtra("sex", -1));
        // left while the change is on its way: the left screen hears nothing of it
        ActivityController<UserSexActivity> left = Robolectric.buildActivity(UserSexActivity.class, sex.intent).setup();
        left.get().findViewById(R.id.female_LinearLayout).performClick();
        left.get().findViewById(R.id.ok_button).performClick();
        // Toasts are cleared after the clicks, so any toast produced once the screen is destroyed
        // and idle() has let the pending request finish would be caught by the null check.
        ShadowToast.reset();
        left.pause().stop().destroy();
        idle();
        assertNull(ShadowToast.getLatestToast());
        // A second screen from the same intent completes the change. Choosing female must store 1
        // both on the server and in local storage.
        UserSexActivity x = start(UserSexActivity.class, sex.intent);
        x.findViewById(R.id.female_LinearLayout).performClick();
        x.findViewById(R.id.ok_button).performClick();
        waitFor("the sex change", x::isFinishing);
        assertEquals(1, server.users.get("admin").gender);
        assertEquals(1, GlobalConfigure.getInstance().getStorageService().getUserInfo("admin").userSex);

        LinearLayout pages = (LinearLayout) u.findViewById(R.id.pages_LinearLayout);
        // The first entry in the pages list must open UserPrivateActivity, whose WebView loads the
        // user_post.html asset and, once finished, is sent init('1').
        pages.getChildAt(0).performClick();
        Intent next = nextStarted(u);
        assertEquals(UserPrivateActivity.class.getName(), next.getComponent().getClassName());
        UserPrivateActivity p = start(UserPrivateActivity.class, next);
        WebView wv = (WebView) p.findViewById(R.id.user_webView);
        RecordingWebView.finish(wv);
        assertTrue(RecordingWebView.urls(wv).contains("file:///android_asset/phpwind-native-h5/user_post.html"));
        assertTrue(RecordingWebView.urls(wv).contains("javascript:init('1')"));
    }

    @Test
    public void sharingTheAppSendsTheQrImageAndAboutShowsTheVersion() {
        // The share dialog lists installed apps, so a Gallery app is registered first, and it must
        // appear as the first entry.
        installGallery();
        ShareAppActivity s = start(ShareAppActivity.class);
        assertEquals(s.getString(R.string.scan_hint), ((TextView) s.findViewById(R.id.scan_hint_textView)).getText().toString());
        s.findViewById(R.id.share_linearLayout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView apps = (ListView) d.findViewById(R.id.share_listView);
        assertEquals("Gallery", ((TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.app_textView)).getText().toString());
        // Picking that entry must send an ACTION_SEND whose stream extra points at the
        // img_app_qrcode_1.0.png image.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent sent = nextStarted(s);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("img_app_qrcode_1.0.png"));

        AboutAppActivity a = start(AboutAppActivity.class);
        // The about screen must show the version text exactly as "phpwind 1.0".
        assertEquals("phpwind 1.0", ((TextView) a.findViewById(R.id.version_textView)).getText().toString());
    }
}
