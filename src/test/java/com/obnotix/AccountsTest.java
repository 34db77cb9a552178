/*
 * Drives the login, third-party login, registration and password-reset screens end to end under
 * Robolectric, against the server exposed by the Harness base class as server. Background requests
 * are awaited with waitFor rather than run inline, and toasts are checked through ShadowToast.
 * When a page starts another for a result, the test either starts that page itself with the
 * captured intent or answers directly with receiveResult, passing each result back by hand. Codes
 * and new passwords that the server would mail are read from its last log line.
 */
package com.obnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_ui.SelectPictureActivity;
import com.obnotix.user_login.LoginActivity;
import com.obnotix.user_login.RetrievePasswordActivity;
import com.obnotix.user_login.RetrievePasswordGuideActivity;
import com.obnotix.user_login.RetrievePasswrodByNameActivity;
import com.obnotix.user_login.ServiceClauseActivity;
import com.obnotix.user_login.ThirdLoginInfo;
import com.obnotix.user_login.ThirdLoginRegisterActivity;
import com.obnotix.user_login.VerificationCodeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends Harness {
    /**
     * Setting the text fires the field's text watchers, so buttons enabled by input update at
     * once.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Waits until the most recent toast has exactly this text, because the toast follows a
     * background request.
     */
    private static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A picture on the device, as the album or the camera leaves it. */
    static String picture(String name) throws Exception {
        // Writes a blank 64x64 PNG into the app's cache folder, which is enough for the picture
        // decoding checks to pass.
        File f = new File(GlobalConfigure.getInstance().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f.getPath();
    }

    /** What the album gives back: the chosen picture paths. */
    static Intent album(String path) {
        ArrayList<String> pics = new ArrayList<String>();
        pics.add(path);
        // The picture pages read the chosen paths from the "realpic" string list extra.
        return new Intent().putStringArrayListExtra("realpic", pics);
    }

    /** What android-crop's screen does: writes the cropped picture to its output (or an earlier crop left it there) and answers. */
    static void crop(Activity a, int result) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The crop screen is opened asynchronously after the album result, so the test polls until
        // a for-result start appears.
        waitFor("the crop screen", () -> (started[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        ShadowActivity.IntentForResult crop = started[0];
        // The page must use this request code for the crop screen, or its result handling would
        // not see the answer.
        assertEquals(6709, crop.requestCode);
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File cropped = new File(picture("cropped.png"));
        // Moves a fresh PNG onto the EXTRA_OUTPUT path, so a picture exists there whichever result
        // code is then sent.
        cropped.renameTo(new File(out.getPath()));
        // The result code is up to the caller and the data intent is empty, so the page must rely
        // on the output file it chose.
        shadowOf(a).receiveResult(crop.intent, result, new Intent());
    }

    /** Taps item i of the popup menu on screen. */
    static void chooseMenuItem(Activity a, int i) {
        // Lets the popup appear before its list is looked up.
        idle();
        View content = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is either the list itself or a wrapper whose first child is the list.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        // The row view is taken from the adapter so the click goes through the list's own item
        // listener.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    @Test
    public void aWrongPasswordIsRefusedThenTheCaptchaIsAskedAndItsCodeLogsIn() {
        LoginActivity a = start(LoginActivity.class);
        // The login button stays disabled until both fields have text.
        assertFalse(a.findViewById(R.id.login_button).isEnabled());
        type(a, R.id.username_text, "admin");
        type(a, R.id.password_text, "wrong");
        a.findViewById(R.id.login_button).performClick();
        // The first try with a wrong password is refused with the server's message.
        waitForToast("用户名或密码错误");

        type(a, R.id.password_text, "admin123");
        // The second try is answered by opening the captcha page for a result instead of logging
        // in.
        a.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult[] vc = new ShadowActivity.IntentForResult[1];
        waitFor("the captcha page", () -> (vc[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        assertEquals(VerificationCodeActivity.class.getName(), vc[0].intent.getComponent().getClassName());

        VerificationCodeActivity v = start(VerificationCodeActivity.class, vc[0].intent);
        waitFor("the captcha image", () -> ((ImageView) v.findViewById(R.id.code_imageView)).getDrawable() != null);
        Bitmap captcha = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.code_imageView)).getDrawable()).getBitmap();
        int[] pixels = new int[captcha.getWidth() * captcha.getHeight()];
        captcha.getPixels(pixels, 0, captcha.getWidth(), 0, 0, captcha.getWidth(), captcha.getHeight());
        // More than one distinct pixel color shows that the code was really drawn, not a blank
        // image.
        assertTrue("the code is drawn", Arrays.stream(pixels).distinct().count() > 1);
        // The server's last log line ends with the captcha code after a colon and space.
        String code = server.lastLog().replaceAll(".*: ", "");
        // Picks a value that differs from the real code, using "1111" only when the code is
        // "0000", so the first submission is always wrong.
        type(v, R.id.code_editText, code.equals("0000") ? "1111" : "0000");
        v.findViewById(R.id.ok_button).performClick();
        // The captcha page's result is passed to the login page by hand, the same way each time.
        shadowOf(a).receiveResult(vc[0].intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        waitForToast("验证码错误");

        type(v, R.id.code_editText, code);
        v.findViewById(R.id.ok_button).performClick();
        shadowOf(a).receiveResult(vc[0].intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        // A successful login closes the login page. The stored user, security key and IM open id
        // then come from the server's answer.
        waitFor("the login", a::isFinishing);
        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
        assertEquals("admin", cs.getLoginUser());
        assertNotNull(cs.getSecurityKey());
        assertEquals("100001", cs.getIMOpenId());
    }

    private LoginActivity thirdLogin(String platform, Intent answer) {
        // Registers one third-party entry with app name platform, so the login list shows exactly
        // one row.
        ThirdLoginInfo info = new ThirdLoginInfo();
        info.appName = platform;
        info.appID = "1234";
        GlobalConfigure.getInstance().getStorageService().addThirdLoginInfo(info);
        LoginActivity a = start(LoginActivity.class);
        ListView list = (ListView) a.findViewById(R.id.thirdlogin_listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row label depends on which platform was registered.
        assertEquals(platform.equals("qq") ? "QQ登录" : "微博登录", ((TextView) row.findViewById(R.id.third_login_textView)).getText().toString());
        list.performItemClick(row, 0, 0);
        // The platform's answer is delivered straight into onActivityResult with request code
        // 11101.
        a.onActivityResult(11101, Activity.RESULT_OK, answer);
        return a;
    }

    @Test
    public void qqLoginOfABoundAccountLogsIn() {
        // Binds the platform id QQ-OPENID to the existing admin account on the server.
        server.bindings.put("qq:QQ-OPENID", server.users.get("admin"));
        LoginActivity broken = thirdLogin("qq", new Intent().putExtra("access_token", "QQ-TOKEN"));
        // The first answer lacks an openid, and the error toast is already shown when
        // onActivityResult returns.
        assertEquals(broken.getString(R.string.login_exception), ShadowToast.getTextOfLatestToast());
        // QQ's session from that answer is still valid: the next try logs in all the same
        LoginActivity a = thirdLogin("qq", new Intent().putExtra("openid", "QQ-OPENID").putExtra("access_token", "QQ-TOKEN"));
        waitFor("the login", a::isFinishing);
        assertEquals("admin", GlobalConfigure.getInstance().getConfigureService().getLoginUser());
    }

    @Test
    public void weiboLoginOfANewAccountRegistersItWithAPortraitFromTheAlbum() throws Exception {
        // A uid with no binding on the server leads to the register page rather than a login.
        LoginActivity a = thirdLogin("weibo", new Intent().putExtra("access_token", "WB-TOKEN").putExtra("uid", "WB-UID").putExtra("expires_in", "3600"));
        ShadowActivity.IntentForResult[] reg = new ShadowActivity.IntentForResult[1];
        waitFor("the register page", () -> (reg[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        ThirdLoginRegisterActivity r = start(ThirdLoginRegisterActivity.class, reg[0].intent);

        type(r, R.id.username_editText, "newbie");
        AutoCompleteTextView email = (AutoCompleteTextView) r.findViewById(R.id.email_editText);
        email.setText("newbie@");
        // Typing a name with @ offers completions from Utils.emailSuffix, whose first entry is
        // qq.com.
        assertEquals("newbie@qq.com", email.getAdapter().getItem(0));
        email.setText("newbie@qq.com");
        // Choosing female is stored by the server as gender 1.
        r.findViewById(R.id.female_LinearLayout).performClick();

        r.findViewById(R.id.userportrait_imageView).performClick();
        // Menu item 0 opens the album page for a result.
        chooseMenuItem(r, 0);
        ShadowActivity.IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(SelectPictureActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, album(picture("album.png")));
        // A cancelled crop must leave the default portrait image in place.
        crop(r, Activity.RESULT_CANCELED);
        assertEquals(R.drawable.img_login, shadowOf(((ImageView) r.findViewById(R.id.userportrait_imageView)).getDrawable()).getCreatedFromResId());
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, album(picture("album.png")));
        // The same album pick followed by a confirmed crop sets the portrait that the registration
        // uploads.
        crop(r, Activity.RESULT_OK);

        r.findViewById(R.id.ok_button).performClick();
        waitFor("the registration", r::isFinishing);
        // Registration creates the user with the chosen gender, binds the platform uid to it, and
        // stores the uploaded avatar under a numbered file name.
        assertEquals(1, server.users.get("newbie").gender);
        assertEquals("newbie", server.bindings.get("weibo:WB-UID").username);
        assertTrue(server.users.get("newbie").avatar.matches("avatar_\\d+_\\d+.png"));
        // The register page's result code alone, with no data, is enough for the login page to
        // finish logged in as the new user.
        shadowOf(a).receiveResult(reg[0].intent, shadowOf(r).getResultCode(), null);
        assertTrue(a.isFinishing());
        assertEquals("newbie", GlobalConfigure.getInstance().getConfigureService().getLoginUser());
    }

    @Test
    public void registeringAskedForATooShortNameIsRefusedAndTheClauseOpens() {
        Intent intent = new Intent().putExtra("platformName", "qq").putExtra("accessToken", "T").putExtra("openID", "O");
        ThirdLoginRegisterActivity r = start(ThirdLoginRegisterActivity.class, intent);
        // A two-letter name is too short, so the OK button stays disabled even with an email
        // filled in.
        type(r, R.id.username_editText, "ab");
        ((EditText) r.findViewById(R.id.email_editText)).setText("ab@qq.com");
        assertTrue(!r.findViewById(R.id.ok_button).isEnabled());
        // Back raises a confirmation dialog instead of closing the page.
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(r.isFinishing());
        // The negative button of that dialog keeps the page open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The clause link is the function text in the custom action bar.
        TextView clause = (TextView) r.getSupportActionBar().getCustomView().findViewById(R.id.function_textView);
        clause.performClick();
        Intent next = nextStarted(r);
        ServiceClauseActivity s = start(ServiceClauseActivity.class, next);
        // The clause page loads its text through a request, so the test waits for the expected
        // heading to appear.
        waitFor("the clause", () -> ((TextView) s.findViewById(R.id.clause_textView)).getText().toString().contains("服务条款"));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheMailedCode() {
        RetrievePasswordGuideActivity g = start(RetrievePasswordGuideActivity.class);
        // Chooses recovery by user name on the guide page.
        g.findViewById(R.id.username_textView).performClick();
        RetrievePasswrodByNameActivity n = start(RetrievePasswrodByNameActivity.class, nextStarted(g));
        // Next stays disabled until a user name is typed.
        assertFalse(n.findViewById(R.id.next_button).isEnabled());
        type(n, R.id.userName_editText, "admin");
        n.findViewById(R.id.next_button).performClick();
        Intent[] next = new Intent[1];
        waitFor("the code page", () -> (next[0] = nextStarted(n)) != null);
        // The code page opens only after the server reports that the code was mailed.
        assertEquals("验证码已发送到您的邮箱", ShadowToast.getTextOfLatestToast());

        RetrievePasswordActivity c = start(RetrievePasswordActivity.class, next[0]);
        assertFalse(c.findViewById(R.id.ok_button).isEnabled());
        // The server logs the mailed code after the word "code".
        String code = server.lastLog().replaceAll(".*code ", "");
        // Prefixing x makes the first submission always wrong.
        type(c, R.id.code_editText, "x" + code);
        c.findViewById(R.id.ok_button).performClick();
        waitForToast("验证码错误");
        type(c, R.id.code_editText, code);
        c.findViewById(R.id.ok_button).performClick();
        waitForToast("新密码已发送到您的邮箱");
        // A correct code makes the server mail a new password and closes the page.
        assertTrue(c.isFinishing());
        String password = server.lastLog().replaceAll(".*new password ", "");
        // The logged new password must really work for a login.
        assertNotNull(login("admin", password));
    }
}
