/*
 * Exercises the app's background work end to end against the local server that Harness starts. It
 * covers the background loop that adopts a changed site address and stores the user portrait, the
 * upgrade download and the install intent built from it, and location delivery into the discovery
 * page and a new post. It also covers crash logging, forum logo caching across a simulated
 * restart, and the toast shown by the WX callback activity. Each test drives real activities under
 * Robolectric and polls with waitFor while the app's threads run. Two shadows are installed for
 * the whole class: one records WebView loads, and one lets finished downloads report their file
 * and MIME type.
 */
package com.obnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.obnotix.background_service.CrashHandler;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.LocationService;
import com.obnotix.common_utils.PictureStorageService;
import com.obnotix.user_login.ThirdLoginInfo;
import com.obnotix.user_post.PageManager;
import com.obnotix.user_post.PageSelectActivity;
import com.obnotix.user_post.PostActivity;
import com.obnotix.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.PhpwindServer;

/**
 * RecordingWebView lets a test read the URLs a WebView was asked to load and finish a load on
 * demand. FinishedDownloads replaces the DownloadManager shadow for every test in this class.
 */
@Config(shadows = {RecordingWebView.class, BackgroundTest.FinishedDownloads.class})
public class BackgroundTest extends Harness {
    /** The device's download manager once a download has finished: the file and its type, which Robolectric's lacks. */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * Answers with the MIME type the app set on the enqueued request, so the install intent
         * built from it can carry the package type the test checks.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return shadowOf(getRequest(id)).getMimeType().toString();
        }

        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            // Returns the destination the app chose for the request; the install intent's data
            // path later has to end with that file name.
            return shadowOf(getRequest(id)).getDestination();
        }
    }

    @Test
    public void theBackgroundLoopStoresThePortraitAndFollowsAMovedSite() throws Exception {
        // A second server on another port plays the moved site; it is stopped in finally so a
        // failed assertion does not leave the port bound for later tests.
        PhpwindServer moved = new PhpwindServer();
        moved.start(8766);
        try {
            login("admin", "admin123");
            // From here the first server hands out the new address; the first waitFor passes only
            // once the app's configuration holds it.
            server.siteUrl = "http://127.0.0.1:8766";
            start(MainActivity.class);
            ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
            waitFor("the site move", () -> "http://127.0.0.1:8766".equals(cs.getWebsiteURL()));
            // Polls the stored user info until a portrait path has been saved; the next line
            // checks that a file really exists at that path.
            waitFor("the portrait", () -> GlobalConfigure.getInstance().getStorageService().getUserInfo("admin").userPortrait != null);
            String portrait = GlobalConfigure.getInstance().getStorageService().getUserInfo("admin").userPortrait;
            assertTrue(new File(portrait).exists());
            // the next launch downloads the same portrait to the same file
            GlobalConfigure.getInstance().getStorageService().freshUserPortrait("admin", portrait);
            // Refreshing the portrait to the same path must leave the file in place.
            assertTrue(new File(portrait).exists());
            // This second login must reach the moved site, seen in the new server's request log,
            // which shows the stored URL is used for later calls.
            login("admin", "admin123");
            assertTrue(moved.log.contains("user/doLogin"));
        } finally {
            moved.stop();
        }
    }

    @Test
    public void updatingNowDownloadsThePackageAndItsCompletionOrClickStartsTheInstall() throws Exception {
        // Offering version 2.0 makes the launcher show the upgrade dialog; its positive button
        // starts the download.
        server.upgrade.put("version", "2.0");
        LancherActivity a = start(LancherActivity.class);
        waitFor("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Exactly one request must be enqueued. Its id is read back from the configure key the app
        // saved it under, and its URI points at the package on the first server.
        DownloadManager dm = (DownloadManager) GlobalConfigure.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        long id = Long.parseLong(GlobalConfigure.getInstance().getConfigureService().getConfigure("download_new_version_id"));
        assertEquals("http://127.0.0.1:8765/attachment/phpwind-2.0.apk", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

        // A completion for a different id, here id + 1, must be ignored, so no activity may start.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        idle();
        assertEquals(null, shadowOf(a.getApplication()).getNextStartedActivity());
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();

        // The matching completion starts an ACTION_VIEW with the package MIME type and the
        // download's file, both answered by FinishedDownloads.
        Intent install = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/phpwind-2.0.apk"));
        // Tapping the download notification, with the same id in the id array, starts the install
        // again.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {id}));
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeliveredLocationReachesTheDiscoveryPageAndANewPostAndIsKept() {
        // Built through a controller so that it can be paused, stopped and destroyed; the saved
        // location is checked only after destroy.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The first fix has null for its last two values and the second carries them; the post
        // below must report the last of them as its area code.
        LocationManagerProxy.getInstance(a).deliver(new AMapLocation("lbs", "浙江省", "杭州市", null, null));
        LocationManagerProxy.getInstance(a).deliver(new AMapLocation("lbs", "浙江省", "杭州市", "330100", "0571"));
        a.findViewById(R.id.discovery_layout).performClick();
        // The discovery WebView is read from a private field. Finishing its load must call init
        // with the province and city joined, where MainScreenTest sees 'null' when no fix arrived.
        WebView find = ReflectionHelpers.getField(a, "mdiscoveryWV");
        RecordingWebView.finish(find);
        assertTrue(RecordingWebView.urls(find).contains("javascript:init('浙江省杭州市')"));
        c.pause().stop().destroy();
        assertEquals("浙江省杭州市", GlobalConfigure.getInstance().getConfigureService().getConfigure("location"));

        // The same location then feeds a new post. Once the default page is chosen, the post
        // button submits, and the server's newest thread holds the address and the area code.
        login("admin", "admin123");
        PostActivity p = start(PostActivity.class);
        ((EditText) p.findViewById(R.id.post_edittext)).setText("From Hangzhou");
        waitFor("the default page", () -> ReflectionHelpers.getField(p, "mpageID") != null);
        p.getSupportActionBar().getCustomView().findViewById(R.id.post_ok).performClick();
        waitFor("the post", p::isFinishing);
        PhpwindServer.Post t = server.threads.get(server.threads.size() - 1);
        assertEquals("浙江省杭州市", t.address);
        assertEquals("0571", t.areaCode);
    }

    @Test
    public void theCrashHandlerWritesTheExceptionLog() throws Exception {
        // Storage is marked mounted first because the log goes to external storage, into a folder
        // named after the package, as exactly one exception-*.log file holding the exception text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler.getInstance().handleException(new IllegalStateException("boom"));
        File dir = new File(Environment.getExternalStorageDirectory(), GlobalConfigure.getInstance().getPackageName());
        File[] logs = dir.listFiles((d, n) -> n.startsWith("exception-") && n.endsWith(".log"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("IllegalStateException: boom"));
    }

    @Test
    public void forumLogosAreDownloadedStoredAndFoundAgainAfterARestart() {
        // The login lets PostActivity load its pages. Clicking the page selector starts
        // PageSelectActivity for a result, and the test replays that intent to build it.
        login("admin", "admin123");
        PostActivity p = start(PostActivity.class);
        waitFor("the pages", () -> ReflectionHelpers.getField(p, "mpageID") != null);
        p.findViewById(R.id.page_select_LinearLayout).performClick();
        ShadowActivity.IntentForResult pages = shadowOf(p).getNextStartedActivityForResult();
        ActivityController<PageSelectActivity> ps = Robolectric.buildActivity(PageSelectActivity.class, pages.intent).setup();
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) ps.get().findViewById(R.id.page_listView);
        // Binding the first child row makes the adapter fetch that forum's logo. The logo is
        // stored in the pagelogo group under the MD5 of its URL.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        String url = "http://127.0.0.1:8765/attachment/logo_2.png";
        String key = com.obnotix.common_utils.Utils.getMD5FromString(url);
        waitFor("the logo", () -> PictureStorageService.getInstance().getFile("pagelogo", key) != null);
        ps.pause().stop().destroy();
        // Flushes the picture store so that the file outlives the singleton reset below.
        PictureStorageService.getInstance().sync();

        // a new process
        ReflectionHelpers.setStaticField(PageManager.class, "sinstance", null);
        // Clearing both singletons makes them be rebuilt as in a fresh process, so getLogo has to
        // find the stored file rather than an entry held in memory.
        ReflectionHelpers.setStaticField(PictureStorageService.class, "sinstance", null);
        String path = PageManager.getInstance().getLogo("2", url, 1, null);
        assertNotNull(path);
        assertTrue(new File(path).exists());
    }

    @Test
    public void weChatsCallbackIsAnsweredWithItsToastAndCloses() {
        // A stored third-party login record named weixin is set up first. The activity is then
        // built twice, each time with a response error code in its intent.
        ThirdLoginInfo wx = new ThirdLoginInfo();
        wx.appName = "weixin";
        wx.appID = "wxd930ea5d5a258f4f";
        GlobalConfigure.getInstance().getStorageService().addThirdLoginInfo(wx);
        // Code 0 must toast share_ok and -4 must toast weixin_auth_denied; both must finish the
        // activity straight away.
        WXEntryActivity ok = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_baseresp_errcode", 0)).setup().get();
        assertEquals(ok.getString(R.string.share_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(ok.isFinishing());
        WXEntryActivity denied = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_baseresp_errcode", -4)).setup().get();
        assertEquals(denied.getString(R.string.weixin_auth_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }
}
