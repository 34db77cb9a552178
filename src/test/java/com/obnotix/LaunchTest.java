/*
 * Checks what the launcher does at start-up against the local server: syncing a logged-in user,
 * clearing a rejected key, caching and dropping the startup ad, the optional and forced upgrade
 * dialogs, and carrying on when the server is down. Most tests go through launch, which waits for
 * the launcher to start its next activity and returns that intent.
 */
package com.obnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_private.UserInfo;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends Harness {
    /**
     * When given, out receives the launcher so that the caller can inspect its views. The intent
     * is captured in a one-slot array because the lambda cannot assign a local variable.
     */
    private Intent launch(LancherActivity[] out) {
        LancherActivity a = start(LancherActivity.class);
        if (out != null)
            out[0] = a;
        Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = nextStarted(a)) != null);
        return next[0];
    }

    @Test
    public void launchSyncsALiveLoginThenOpensTheMainScreen() {
        login("admin", "admin123");
        // Changing the gender on the server after login shows that the launch really syncs: the
        // stored sex must become 1, the notifier id 10000, and three third-party login records
        // must be stored.
        server.users.get("admin").gender = 1;
        Intent next = launch(null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        GlobalConfigure gc = GlobalConfigure.getInstance();
        UserInfo ui = gc.getStorageService().getUserInfo("admin");
        assertEquals(1, ui.userSex);
        assertEquals(10000, gc.getConfigureService().getNotifierID());
        assertEquals(3, gc.getStorageService().getThirdLoginInfos().size());
    }

    @Test
    public void aDeadKeyIsClearedAtLaunch() {
        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
        cs.setLoginUser("admin");
        // A key the server does not accept; launching must clear it back to null.
        cs.setSecurityKey("expired");
        launch(null);
        assertNull(cs.getSecurityKey());
    }

    @Test
    public void theStartupAdIsDownloadedShownNextTimeAndDeletedWhenTheServerDropsIt() {
        // The first launch learns of the ad, and the main screen downloads it to
        // startup_advertisement.png in the files dir. The second launch, with the ad withdrawn,
        // still uses it as the background and then deletes the file.
        server.startupAd = true;
        Intent next = launch(null);
        start(MainActivity.class, next);
        File ad = new File(GlobalConfigure.getInstance().getFilesDir(), "startup_advertisement.png");
        waitFor("the ad download", ad::exists);
        LancherActivity[] a = new LancherActivity[1];
        server.startupAd = false;
        launch(a);
        assertNotNull(((LinearLayout) a[0].findViewById(R.id.startup_LinearLayout)).getBackground());
        assertFalse(ad.exists());
    }

    @Test
    public void anOptionalUpgradeOffersNowLaterIgnoreAndIgnoreIsRemembered() throws Exception {
        server.upgrade.put("version", "2.0");
        LancherActivity a = start(LancherActivity.class);
        waitFor("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dlg).getMessage().toString().contains("2.0"));
        assertNotNull(dlg.getButton(DialogInterface.BUTTON_NEUTRAL));
        // Back must not dismiss the dialog. The negative button opens the main screen, and the
        // next launch must show no dialog at all.
        dlg.onBackPressed();
        assertTrue(dlg.isShowing());
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the main screen", () -> nextStarted(a) != null);

        // Clears the recorded dialog so that the null check sees only dialogs from the second
        // launch.
        ShadowAlertDialog.reset();
        launch(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aForcedUpgradeHasOnlyOk() throws Exception {
        // With forceUpgrade set, the message must be the force_update text, no negative button may
        // show, and back must leave the dialog open.
        server.upgrade.put("version", "2.0").put("forceUpgrade", 1);
        start(LancherActivity.class);
        waitFor("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(GlobalConfigure.getInstance().getString(R.string.force_update), shadowOf(dlg).getMessage().toString());
        assertFalse(dlg.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dlg.onBackPressed();
        assertTrue(dlg.isShowing());
    }

    @Test
    public void withTheServerDownTheLauncherSaysSoAndStillOpensTheMainScreen() {
        // A server marked down must make the launcher toast server_unavailable and still start
        // MainActivity.
        server.down = true;
        Intent next = launch(null);
        assertEquals(GlobalConfigure.getInstance().getString(R.string.server_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
