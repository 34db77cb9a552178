package com.obnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.obnotix.common_ui.MultiPictureViewActivity;
import com.obnotix.common_ui.PictureViewActivity;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
import com.obnotix.h5_activity.CommonH5Activity;
import com.obnotix.h5_activity.ForumPostActivity;
import com.obnotix.h5_activity.ShareDialog;
import com.obnotix.h5_activity.TopicPostActivity;
import com.obnotix.h5_activity.WapShareActivity;
import com.obnotix.user_login.ThirdLoginInfo;
import com.obnotix.user_post.PageSelectActivity;
import com.obnotix.user_post.PostActivity;
import com.obnotix.user_post.PostDetailActivity;
import com.obnotix.user_post.PostReplyActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PhpwindServer;

@Config(shadows = RecordingWebView.class)
public class ReadTest extends Harness {
    private static String last(WebView v) {
        List<String> urls = RecordingWebView.urls(v);
        return urls.get(urls.size() - 1);
    }

    private static WebView page(Activity a) {
        return ((PullToRefreshWebView) a.findViewById(R.id.h5_webView)).getRefreshableView();
    }

    private PostDetailActivity openPost() {
        login("admin", "admin123");
        Intent i = new Intent().putExtra("html_file", "read").putExtra("html_args", new String[] {"1"});
        PostDetailActivity d = start(PostDetailActivity.class, i);
        WebView wv = page(d);
        assertEquals("file:///android_asset/phpwind-native-h5/read.html", RecordingWebView.urls(wv).get(0));
        RecordingWebView.finish(wv);
        assertEquals("javascript:init('1')", last(wv));
        RecordingWebView.call(wv, "setPostInfo", (Object) new String[] {"2", "1", "0"});
        RecordingWebView.call(wv, "setUidInfo", "1");
        return d;
    }

    @Test
    public void aReplyWithTextFacePictureAndLinkReachesTheServerAndShowsOnThePage() throws Exception {
        server.files.put("page.html", "<html><head><title>Linked</title></head></html>".getBytes("UTF-8"));
        PostDetailActivity d = openPost();
        View input = d.findViewById(R.id.reply_multi_input_controller);
        ((EditText) input.findViewById(R.id.input_editText)).setText("Nice post");
        input.findViewById(R.id.face_toggleButton).performClick();
        waitFor("the faces", () -> PostTest.find(input.findViewById(R.id.face_View), GridView.class) != null);
        GridView faces = PostTest.find(input.findViewById(R.id.face_View), GridView.class);
        faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
        input.findViewById(R.id.link_ImageView).performClick();
        PostTest.copyToClipboard("http://127.0.0.1:8765/attachment/page.html");
        input.findViewById(R.id.add_imageView).performClick();
        waitFor("the link title", () -> ((TextView) input.findViewById(R.id.link_View).findViewById(R.id.title_textView)).getText().toString().contains("Linked"));
        input.findViewById(R.id.picture_ImageView).performClick();
        ViewGroup gallery = (ViewGroup) input.findViewById(R.id.picture_View).findViewById(R.id.gallery_linearLayout);
        gallery.getChildAt(0).findViewById(R.id.pic_imageView).performClick();
        ShadowActivity.IntentForResult album = PostTest.started(d);
        String pic = AccountsTest.picture("reply.png");
        shadowOf(d).receiveResult(album.intent, Activity.RESULT_OK, AccountsTest.album(pic));
        waitFor("the thumbnail", () -> gallery.getChildCount() == 2);
        assertTrue(input.findViewById(R.id.send_button).isShown() && input.findViewById(R.id.input_editText).isShown());

        input.findViewById(R.id.send_button).performClick();
        waitFor("the reply", () -> d.getString(R.string.reply_ok).equals(ShadowToast.getTextOfLatestToast()));
        PhpwindServer.Post reply = server.threads.get(0).replies.get(0);
        assertEquals("[s:1]Nice post[share=http%3A%2F%2F127.0.0.1%3A8765%2Fattachment%2Fpage.html,]Linked[/share]", reply.content);
        assertEquals(1, reply.aids.size());
        String shown = last(page(d));
        assertTrue(shown, shown.startsWith("javascript:addReplyToH5('1' , 'admin' , "));
        assertTrue(shown, shown.endsWith(" , '[s:1]Nice post[share=http%3A%2F%2F127.0.0.1%3A8765%2Fattachment%2Fpage.html,]Linked[/share]' , '" + pic + "')"));

        shadowOf(page(d)).getWebViewClient().shouldOverrideUrlLoading(page(d), "http://example.com/in-post");
        assertEquals("http://example.com/in-post", nextStarted(d).getDataString());
        assertEquals(shown, last(page(d)));
    }

    @Test
    public void praiseCollectHostOnlyAndShareToQq() {
        ThirdLoginInfo qq = new ThirdLoginInfo();
        qq.appName = "qq";
        qq.appID = "100424468";
        GlobalConfigure.getInstance().getStorageService().addThirdLoginInfo(qq);
        PostDetailActivity d = openPost();
        View input = d.findViewById(R.id.reply_multi_input_controller);
        input.findViewById(R.id.praise_imageView).performClick();
        waitFor("the praise", () -> server.threads.get(0).likes.contains(1));
        input.findViewById(R.id.praise_imageView).performClick();
        waitFor("the refusal", () -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()));

        View more = d.getSupportActionBar().getCustomView().findViewById(R.id.more_imageView);
        more.performClick();
        AccountsTest.chooseMenuItem(d, 2);
        assertEquals("javascript:Service.collectThread( true , 2 , 1 , null, null)", last(page(d)));
        RecordingWebView.call(page(d), "setCollect", "1");
        more.performClick();
        AccountsTest.chooseMenuItem(d, 2);
        assertEquals("javascript:Service.collectThread( false , 2 , 1 , null, null)", last(page(d)));
        more.performClick();
        AccountsTest.chooseMenuItem(d, 0);
        assertEquals("javascript:reload(1 , 1)", last(page(d)));
        more.performClick();
        AccountsTest.chooseMenuItem(d, 0);
        assertEquals("javascript:reload(1 )", last(page(d)));

        RecordingWebView.call(page(d), "sharePostToAPP", "A post", "http://127.0.0.1:8765/read.php?tid=1");
        idle();
        ListView apps = (ListView) shadowOf(d.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_listView);
        int at = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            if (d.getString(R.string.share_qq_friend).equals(((TextView) apps.getAdapter().getView(i, null, apps).findViewById(R.id.app_textView)).getText().toString()))
                at = i;
        apps.performItemClick(apps.getAdapter().getView(at, null, apps), at, at);
        d.onActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("ret", 0));
        assertEquals(d.getString(R.string.share_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theReplyListPageOpensTheInputWithItsPrefixAndHearsTheOutcome() {
        login("admin", "admin123");
        Intent i = new Intent().putExtra("html_file", "reply_list").putExtra("html_args", new String[] {"2", "1", "0", "a", "b", "c", "d", "e", "f"});
        PostReplyActivity r = start(PostReplyActivity.class, i);
        WebView wv = page(r);
        RecordingWebView.finish(wv);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://example.com/in-reply");
        assertEquals("https://example.com/in-reply", nextStarted(r).getDataString());
        RecordingWebView.call(wv, "startReplyInputView", "2", "1", "0", "admin", "replyOK", "replyFail", "7");
        idle();
        EditText input = (EditText) r.findViewById(R.id.simple_reply_multi_input_controller).findViewById(R.id.input_editText);
        assertTrue(input.getText().toString(), input.getText().toString().startsWith("@admin:"));
        input.append("thanks");
        r.findViewById(R.id.simple_reply_multi_input_controller).findViewById(R.id.send_button).performClick();
        waitFor("the success callback", () -> RecordingWebView.urls(wv).contains("javascript:replyOK('7')"));
        assertTrue(server.threads.get(0).replies.get(0).content.startsWith("@admin:"));

        RecordingWebView.call(wv, "startReplyInputView", "2", "99", "0", "x", "replyOK", "replyFail", "8");
        idle();
        input.append("thanks");
        r.findViewById(R.id.simple_reply_multi_input_controller).findViewById(R.id.send_button).performClick();
        waitFor("the error callback", () -> RecordingWebView.urls(wv).contains("javascript:replyFail('8')"));
        assertEquals("帖子不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeCallsOpenTheirPagesAndAnUnknownCallIsAnsweredWithAnError() {
        login("admin", "admin123");
        CommonH5Activity c = start(CommonH5Activity.class, new Intent().putExtra("html_file", "forum").putExtra("html_args", new String[] {"2"}));
        WebView wv = page(c);
        assertEquals("{\"success\":true,\"result\":\"http:\\/\\/127.0.0.1:8765\"}", RecordingWebView.call(wv, "getWebSite"));
        assertEquals("{\"success\":true,\"result\":\"1\"}", RecordingWebView.call(wv, "getUID"));
        assertEquals("{\"success\":false,\"result\":\"\",\"error\":\"callError\"}", RecordingWebView.call(wv, "noSuchFunction"));

        RecordingWebView.call(wv, "openForumActivity", "forum", new String[] {"3"}, "新手报到", "3", "新手报到");
        Intent forum = nextStarted(c);
        assertEquals(ForumPostActivity.class.getName(), forum.getComponent().getClassName());
        ForumPostActivity f = start(ForumPostActivity.class, forum);
        GlobalConfigure.getInstance().getConfigureService().setFont(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(f);
        assertSame(GlobalConfigure.getInstance().getConfigureService().getFont(),
                ((TextView) f.getSupportActionBar().getCustomView().findViewById(R.id.title_textView)).getTypeface());
        RecordingWebView.finish(page(f));
        assertTrue(RecordingWebView.urls(page(f)).contains("javascript:init('3')"));
        RecordingWebView.call(page(f), "publishPost");
        Intent write = nextStarted(f);
        assertEquals(PostActivity.class.getName(), write.getComponent().getClassName());

        RecordingWebView.call(wv, "openPostDetailActivity", "read", new String[] {"1"});
        assertEquals(PostDetailActivity.class.getName(), nextStarted(c).getComponent().getClassName());
        RecordingWebView.call(wv, "showPictures", "http://127.0.0.1:8765/attachment/avatar_default.png|http://127.0.0.1:8765/attachment/logo_2.png", "1");
        Intent pics = nextStarted(c);
        assertEquals(MultiPictureViewActivity.class.getName(), pics.getComponent().getClassName());
        RecordingWebView.call(wv, "openBrowser", "http://example.com/");
        assertEquals(Intent.ACTION_VIEW, nextStarted(c).getAction());
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://example.com/outside");
        assertEquals("http://example.com/outside", nextStarted(c).getDataString());
        assertFalse(RecordingWebView.urls(wv).contains("http://example.com/outside"));

        RecordingWebView.call(wv, "confirm", "Title", "Sure?", "done", "alert(1);no", "it's");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("javascript:done('it\\u0027s')", last(wv));
        RecordingWebView.call(wv, "confirm", "Title", "Sure?", "done", "alert(1);no", "it's");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("javascript:done('it\\u0027s')", last(wv));
        shadowOf(wv).getDownloadListener().onDownloadStart("http://127.0.0.1:8765/attachment/a.zip", "", "", "application/zip", 1);
        assertEquals("http://127.0.0.1:8765/attachment/a.zip", nextStarted(c).getDataString());
    }

    @Test
    public void aWapPageIsSharedAsANewThreadThroughTheShareDialog() {
        login("admin", "admin123");
        server.files.put("news.html", "<html><head><title>News</title></head></html>".getBytes());
        WapShareActivity w = start(WapShareActivity.class, new Intent().putExtra("html_file", "http://127.0.0.1:8765/attachment/news.html"));
        // a page choice that returns after the screen was made anew, with no share dialog open
        w.onActivityResult(ShareDialog.PAGE_SELECT_RESULT, Activity.RESULT_OK, new Intent());
        w.getSupportActionBar().getCustomView().findViewById(R.id.share_imageView).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        waitFor("the link title", () -> ((TextView) dlg.findViewById(R.id.title_textView)).getText().toString().equals("News"));
        ((EditText) dlg.findViewById(R.id.input_editText)).setText("Look");
        waitFor("the page list", () -> {
            dlg.findViewById(R.id.page_textView).performClick();
            return shadowOf(w).peekNextStartedActivityForResult() != null
                    && shadowOf(w).peekNextStartedActivityForResult().intent.getParcelableArrayListExtra("page_list").size() > 0;
        });
        ShadowActivity.IntentForResult pages = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(PageSelectActivity.class.getName(), pages.intent.getComponent().getClassName());
        dlg.findViewById(R.id.share_button).performClick();
        waitFor("the shared thread", () -> server.threads.size() == 2);
        PhpwindServer.Post t = server.threads.get(1);
        assertEquals("2", t.fid);
        assertEquals("Look[share=http%3A%2F%2F127.0.0.1%3A8765%2Fattachment%2Fnews.html,]News[/share]", t.content);
        GlobalConfigure.getInstance().getConfigureService().setFont(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(w);
        assertSame(GlobalConfigure.getInstance().getConfigureService().getFont(),
                ((TextView) w.getSupportActionBar().getCustomView().findViewById(R.id.title_textView)).getTypeface());
    }

    @Test
    public void thePictureViewersLoadSaveAndShareAPicture() {
        installGallery();
        String url = "http://127.0.0.1:8765/attachment/logo_2.png";
        Intent i = new Intent().putExtra("picture_url_list", new String[] {url, "http://127.0.0.1:8765/attachment/logo_3.png"}).putExtra("show_position", 0);
        MultiPictureViewActivity m = start(MultiPictureViewActivity.class, i);
        View item = ((android.support.v4.view.ViewPager) m.findViewById(R.id.picture_viewPager)).getChildAt(0);
        waitFor("the picture", () -> ((ImageView) item.findViewById(R.id.imageView)).getDrawable() != null);
        item.performLongClick();
        m.onContextItemSelected(new RoboMenuItem(0));
        assertEquals(m.getString(R.string.picture_save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(Utils.getOutputFile(url).exists());

        m.findViewById(R.id.share_imageView).performClick();
        ListView apps = (ListView) shadowOf(m.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_listView);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent sent = nextStarted(m);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Utils.getOutputFile(url).getPath(), ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        PictureViewActivity one = start(PictureViewActivity.class, new Intent().putExtra("pictureurl", "http://127.0.0.1:8765/attachment/logo_3.png"));
        waitFor("the single picture", () -> ((ImageView) one.findViewById(R.id.picture_imageView)).getDrawable() != null);
        assertEquals(View.GONE, one.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aTopicPagePullsItsDataPresetsItsTopicForWritingAndASwipeClosesIt() {
        login("admin", "admin123");
        Intent i = new Intent().putExtra("html_file", "topic").putExtra("html_args", new String[] {"摄影"}).putExtra("topic", "摄影");
        TopicPostActivity t = start(TopicPostActivity.class, i);
        PullToRefreshWebView p = (PullToRefreshWebView) t.findViewById(R.id.h5_webView);
        MainScreenTest.pull(p);
        assertEquals("javascript:loadData()", last(p.getRefreshableView()));
        RecordingWebView.call(p.getRefreshableView(), "loadDataCallback", "{}", "0");
        idle();
        assertEquals("javascript:show()", last(p.getRefreshableView()));

        idle();
        View pen = shadowOf(t.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pencil_imageView);
        pen.performClick();
        assertEquals("摄影", nextStarted(t).getStringExtra("topic"));

        long at = SystemClock.uptimeMillis();
        t.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 200, 0));
        t.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        t.dispatchTouchEvent(MotionEvent.obtain(at, at + 40, MotionEvent.ACTION_UP, 300, 200, 0));
        assertTrue(t.isFinishing());
    }
}
