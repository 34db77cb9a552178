package com.obnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.obnotix.common_ui.PictureViewActivity;
import com.obnotix.common_ui.SelectPictureActivity;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.IMNotificationService;
import com.obnotix.h5_activity.CommonH5Activity;
import com.obnotix.im.ChatActivity;
import com.obnotix.im.IMConversationListView;
import com.obnotix.user_post.PostDetailActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = RecordingWebView.class)
public class ImTest extends Harness {
    /**
     * These are the IM open ids of admin and bob, and the sender of admin's messages is checked
     * against ADMIN.
     */
    private static final long ADMIN = 100001, BOB = 100002;

    /** Logs in to the forum, then lets the app's background service log in to IM. */
    private IMNotificationService imLogin() {
        login("admin", "admin123");
        server.addUser("bob", "bob123", "bob@example.com", 0);
        // Running the service's start command is what makes it log in to IM.
        IMNotificationService s = Robolectric.buildService(IMNotificationService.class).create().startCommand(0, 1).get();
        waitFor("the IM login", () -> IMEngine.getIMService(AuthService.class).isLogin());
        return s;
    }

    private static Conversation withBob() {
        Conversation[] c = new Conversation[1];
        IMEngine.getIMService(ConversationService.class).createConversation(new Callback<Conversation>() {
            public void onSuccess(Conversation r) { c[0] = r; }
            public void onException(String code, String reason) { }
            public void onProgress(Conversation r, int p) { }
        }, null, null, null, 1, BOB);
        waitFor("the conversation", () -> c[0] != null);
        return c[0];
    }

    private static void fromBob(String text) {
        IMEngine.receive(BOB, new MessageContent.TextContent(text));
        idle();
    }

    private static void inBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = GlobalConfigure.getInstance().getPackageName();
        // The ActivityManager reports a single process under the app's package name, either
        // background or foreground.
        p.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) GlobalConfigure.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(p));
    }

    /** The device's storage card, which the chat's pictures go through. */
    private static void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aMessageWhileInTheBackgroundRaisesANotificationThatOpensItsChat() throws Exception {
        imLogin();
        // The app must read as a background process for a message to raise a notification.
        inBackground(true);
        fromBob("hello admin");
        NotificationManager nm = (NotificationManager) GlobalConfigure.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(nm).size() == 1);
        // The notification id is the sender's open id cast to int; 100002 fits in an int.
        Notification n = shadowOf(nm).getNotification((int) BOB);
        // The ticker is the sender's name, a colon and the text, for example "bob:hello admin".
        assertEquals("bob:hello admin", n.tickerText.toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BOB, ((Conversation) open.getSerializableExtra("conversation")).getOtherOpenId());
    }

    @Test
    public void afterALoginInTheSessionAMessageInTheBackgroundStillRaisesANotification() {
        login("admin", "admin123");
        server.addUser("bob", "bob123", "bob@example.com", 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.message_layout).performClick();
        waitFor("the IM login", () -> IMEngine.getIMService(AuthService.class).isLogin());
        inBackground(true);
        fromBob("hello admin");
        NotificationManager nm = (NotificationManager) GlobalConfigure.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(nm).size() == 1);
    }

    @Test
    public void theMessagesTabListsConversationsWithTheUnreadDotOpensAndDeletesThemAndHearsTheKickOut() {
        imLogin();
        inBackground(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.findViewById(R.id.message_layout).performClick();
        // The messages tab is page 5 of the pager.
        assertEquals(5, ((ViewPager) a.findViewById(R.id.tabpager)).getCurrentItem());
        waitFor("the empty state", () -> a.findViewById(R.id.empty_textView).getVisibility() == View.VISIBLE);

        fromBob("hello admin");
        IMConversationListView list = (IMConversationListView) a.findViewById(R.id.conversation_listView);
        waitFor("the row", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        waitFor("bob's name", () -> text(row, R.id.title_textView).equals("bob"));
        assertEquals("hello admin", text(row, R.id.last_message_textView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_hint_imageView).getVisibility());
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(a, "mmessageIndicator")).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.empty_textView).getVisibility());

        list.performItemClick(row, 0, 0);
        Intent chat = nextStarted(a);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());

        // This is a menu item whose menu info points at row 0, as a long press on the first
        // conversation would give.
        RoboMenuItem delete = new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        };
        // Group 99 is the value this test drives onContextItemSelected with to delete the row.
        delete.setGroupId(99);
        a.onContextItemSelected(delete);
        waitFor("the deletion", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_textView).getVisibility());

        List<Boolean> init = ReflectionHelpers.getField(a, "mwebInitList");
        // Entry 5 of mwebInitList is the messages tab. It is set once the tab is shown, and the
        // kick-out must clear it along with the list.
        assertTrue(init.get(5));
        fromBob("still there?");
        waitFor("the new row", () -> list.getAdapter().getCount() == 1);
        IMEngine.kickout();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(init.get(5));
    }

    @Test
    public void aChatShowsItsHistorySendsTextAndFaceAndKeepsTheDraft() {
        imLogin();
        Conversation conv = withBob();
        fromBob("first");
        // This text must show as a face, checked through face_layout in row 1.
        fromBob("[s:2]");
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("conversation", conv)).setup();
        ChatActivity chat = c.get();
        ListView list = (ListView) chat.findViewById(R.id.listview);
        waitFor("the history", () -> list.getAdapter().getCount() == 2);
        assertEquals("first", text(list.getAdapter().getView(0, null, list), R.id.tv_chatcontent));
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.face_layout).getVisibility());
        waitFor("the title", () -> "bob".equals(((TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.title_textView)).getText().toString()));

        ((EditText) chat.findViewById(R.id.message_editText)).setText("hi bob");
        chat.findViewById(R.id.send_Button).performClick();
        waitFor("the sent message", () -> list.getAdapter().getCount() == 3
                && ((Message) list.getAdapter().getItem(2)).status() == Message.MessageStatus.SENT);
        assertEquals("hi bob", text(list.getAdapter().getView(2, null, list), R.id.tv_chatcontent));
        assertEquals(ADMIN, ((Message) list.getAdapter().getItem(2)).senderId());

        ((EditText) chat.findViewById(R.id.message_editText)).setText("   ");
        chat.findViewById(R.id.send_Button).performClick();
        idle();
        assertEquals(3, list.getAdapter().getCount());

        ((EditText) chat.findViewById(R.id.message_editText)).setText("half written");
        // Destroying the chat must store the unsent text as the conversation's draft, and a new
        // ChatActivity must put it back in the edit box.
        c.pause().stop().destroy();
        assertEquals("half written", conv.draftMessage());
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("conversation", conv)).setup().get();
        assertEquals("half written", ((EditText) again.findViewById(R.id.message_editText)).getText().toString());
    }

    @Test
    public void aChatSendsAPictureAndAVoiceThatPlaysAndResendsAFailedMessage() throws Exception {
        imLogin();
        storageMounted();
        Conversation conv = withBob();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("conversation", conv)).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.listview);

        chat.findViewById(R.id.picture_imageView).performClick();
        ShadowActivity.IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(SelectPictureActivity.class.getName(), album.intent.getComponent().getClassName());
        Intent two = new Intent().putStringArrayListExtra("realpic",
                new ArrayList<String>(Arrays.asList(AccountsTest.picture("chat.png"), AccountsTest.picture("chat2.png"))));
        shadowOf(chat).receiveResult(album.intent, android.app.Activity.RESULT_OK, two);
        waitFor("the pictures", () -> list.getAdapter().getCount() == 2
                && ((Message) list.getAdapter().getItem(0)).status() == Message.MessageStatus.SENT
                && ((Message) list.getAdapter().getItem(1)).status() == Message.MessageStatus.SENT);
        assertEquals(2, ((Message) list.getAdapter().getItem(0)).messageContent().type());
        View pictureRow = list.getAdapter().getView(1, null, list);
        pictureRow.findViewById(R.id.iv_imgcontent).performClick();
        PictureViewActivity viewer = start(PictureViewActivity.class, nextStarted(chat));
        waitFor("the sent picture", () -> viewer.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) viewer.findViewById(R.id.picture_imageView)).getDrawable());

        chat.findViewById(R.id.popup_imageView).performClick();
        View voice = chat.findViewById(R.id.voice_textView);
        // The voice button is reachable only after the popup has been toggled.
        assertTrue(voice.isShown() && chat.findViewById(R.id.popup_imageView).isShown());
        long t = SystemClock.uptimeMillis();
        // The press and release are 1500 ms apart in looper time, and that voice must read "1\" "
        // with a trailing space.
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor("the voice", () -> list.getAdapter().getCount() == 3
                && ((Message) list.getAdapter().getItem(2)).status() == Message.MessageStatus.SENT);
        View voiceRow = list.getAdapter().getView(2, null, list);
        assertEquals("1\" ", text(voiceRow, R.id.tv_chatcontent));
        voiceRow.findViewById(R.id.tv_chatcontent).performClick();
        Object status = ReflectionHelpers.getField(chat, "maudioStatus");
        assertTrue((Boolean) ReflectionHelpers.getField(status, "isRunning"));
        // a press that the system cancels ends the recording too
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 3500, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        waitFor("the cancelled press's voice", () -> list.getAdapter().getCount() == 4
                && ((Message) list.getAdapter().getItem(3)).status() == Message.MessageStatus.SENT);

        // Logging out of IM makes the next send end as OFFLINE, with the send-failed toast.
        IMEngine.getIMService(AuthService.class).logout();
        ((EditText) chat.findViewById(R.id.message_editText)).setText("are you there");
        chat.findViewById(R.id.popup_imageView).performClick();
        chat.findViewById(R.id.send_Button).performClick();
        waitFor("the failure", () -> list.getAdapter().getCount() == 5
                && ((Message) list.getAdapter().getItem(4)).status() == Message.MessageStatus.OFFLINE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(chat.getString(R.string.message_send_failed)));
        View failed = list.getAdapter().getView(4, null, list);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.tv_sendFail).getVisibility());
        // IM is logged in again before the resend, which must turn row 4 to SENT without adding a
        // row.
        IMEngine.getIMService(AuthService.class).autoLogin(ADMIN);
        failed.findViewById(R.id.tv_sendFail).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the resend", () -> ((Message) list.getAdapter().getItem(4)).status() == Message.MessageStatus.SENT);
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void theHelpersNoticeLinksToItsPostAndAPageOpensAChat() {
        IMNotificationService service = imLogin();
        // Open id 10000 is registered as the notifier. Its JSON messages show their "content"
        // field, and their "url" and "args" fields pick the page to open.
        GlobalConfigure.getInstance().getConfigureService().setNotifier(10000, "小助手", 1);
        IMEngine.receive(10000, new MessageContent.TextContent("{\"type\":2,\"content\":\"有人回复了你\",\"url\":\"read\",\"args\":[\"1\"]}"));
        idle();
        Conversation[] helper = new Conversation[1];
        IMEngine.getIMService(ConversationService.class).createConversation(new Callback<Conversation>() {
            public void onSuccess(Conversation r) { helper[0] = r; }
            public void onException(String code, String reason) { }
            public void onProgress(Conversation r, int p) { }
        }, null, null, null, 1, 10000L);
        waitFor("the helper conversation", () -> helper[0] != null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("conversation", helper[0])).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.listview);
        waitFor("the notice", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("有人回复了你", text(row, R.id.tv_chatcontent));
        // The notifier's chat hides the input controls.
        assertEquals(View.GONE, chat.findViewById(R.id.im_input_controller).getVisibility());
        row.findViewById(R.id.tv_chatcontent).performClick();
        Intent post = nextStarted(chat);
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        // The notice's args reach the post page as html_args, so args ["1"] gives "1".
        assertEquals("1", post.getStringArrayExtra("html_args")[0]);

        // bindService for IMNotificationService must return the running service's binder, which
        // the page's openConversationActivity call goes through.
        shadowOf(GlobalConfigure.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(GlobalConfigure.getInstance(), IMNotificationService.class), service.onBind(new Intent()));
        CommonH5Activity page = start(CommonH5Activity.class, new Intent().putExtra("html_file", "forum").putExtra("html_args", new String[] {"2"}));
        idle();
        WebView wv = ((com.handmark.pulltorefresh.library.PullToRefreshWebView) page.findViewById(R.id.h5_webView)).getRefreshableView();
        RecordingWebView.call(wv, "openConversationActivity", String.valueOf(BOB), "bob");
        Intent[] opened = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is captured inside the condition for
        // the asserts. It is read from the application because the chat is started from the app
        // context.
        waitFor("the chat", () -> (opened[0] = shadowOf(GlobalConfigure.getInstance()).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("bob", opened[0].getStringExtra("nickName"));
        assertNotNull(opened[0].getSerializableExtra("conversation"));
    }

    @Test
    public void loggingOutAndInAsAnotherUserDropsTheOldUsersUnreadDot() {
        imLogin();
        inBackground(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        View dot = ReflectionHelpers.getField(a, "mmessageIndicator");
        a.findViewById(R.id.message_layout).performClick();
        fromBob("hello admin");
        waitFor("the unread dot", () -> dot.getVisibility() == View.VISIBLE);

        // After the logout, a login as bob and a new IM login, the old user's unread dot must be
        // INVISIBLE.
        c.pause().stop();
        GlobalConfigure.getInstance().getConfigureService().clearLogin();
        c.restart().start().resume();
        login("bob", "bob123");
        c.pause().stop().restart().start().resume();
        a.findViewById(R.id.message_layout).performClick();
        // The comparison is on the long open id, which waits until IM has switched to bob.
        waitFor("bob's IM login", () -> IMEngine.getIMService(AuthService.class).latestAuthInfo().getOpenId() == BOB);
        idle();
        assertEquals(View.INVISIBLE, dot.getVisibility());
    }
}
