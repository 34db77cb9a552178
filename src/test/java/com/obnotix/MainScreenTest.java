/*
 * Drives MainActivity as a user would: switching tabs and the first load of each tab's web page,
 * pull to refresh and its JavaScript round trip, action bar and slide menu taps, the floating
 * pencil, back handling, and the screen's update after login and logout. Pages are reached through
 * private fields by reflection. RecordingWebView keeps the URLs each WebView loads, so assertions
 * can inspect the last one or the whole list.
 */
package com.obnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.im.MessageListView;
import com.obnotix.user_login.LoginActivity;
import com.obnotix.user_post.PostActivity;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = RecordingWebView.class)
public class MainScreenTest extends Harness {
    /**
     * mwebList holds the pull-to-refresh pages in tab order. As the tests assert, index 0 loads
     * dynamic_hot.html, 2 loads dynamic_my.html and 3 loads forumsCategory.html.
     */
    private static PullToRefreshWebView page(MainActivity a, int index) {
        List<View> pages = ReflectionHelpers.getField(a, "mwebList");
        return (PullToRefreshWebView) pages.get(index);
    }

    /**
     * Throws on an empty list, so it is only called after at least one load was recorded.
     */
    private static String last(List<String> urls) {
        return urls.get(urls.size() - 1);
    }

    /** A finger pulls the page down and lets go: the layout takes the gesture from the page once it is a pull. */
    static void pull(ViewGroup p) {
        // All events share one timestamp. The drag runs from y 10 to y 400 in 20 px steps, so a
        // DOWN, twenty MOVEs and an UP make 22 events.
        long t = SystemClock.uptimeMillis();
        List<MotionEvent> events = new ArrayList<MotionEvent>();
        events.add(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20)
            events.add(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        events.add(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        // Dispatches the way a parent ViewGroup does: each event goes to onInterceptTouchEvent
        // until that claims the gesture, then the claiming event and every later one go to
        // onTouchEvent.
        boolean taken = false;
        for (MotionEvent e : events) {
            if (!taken)
                taken = p.onInterceptTouchEvent(e);
            if (taken)
                p.onTouchEvent(e);
        }
    }

    @Test
    public void eachTabLoadsItsPageOnFirstShowAndTheTabFollows() {
        MainActivity a = start(MainActivity.class);
        WebView hot = page(a, 0).getRefreshableView();
        // A page loads its asset file when first shown. Finishing the load must run init() and
        // then setFont(false), which has to be the last URL.
        assertEquals("file:///android_asset/phpwind-native-h5/dynamic_hot.html", last(RecordingWebView.urls(hot)));
        RecordingWebView.finish(hot);
        assertTrue(RecordingWebView.urls(hot).contains("javascript:init()"));
        assertEquals("javascript:wind.setFont(false)", last(RecordingWebView.urls(hot)));

        // Unselected tabs use the action bar title colour and the unselected message icon.
        // Clicking the channel tab moves the pager to item 3, loads forumsCategory.html and turns
        // only that tab blue.
        int white = a.getResources().getColor(R.color.actionbar_title_color);
        assertEquals(white, ((TextView) a.findViewById(R.id.text_message)).getCurrentTextColor());
        assertEquals(white, ((TextView) a.findViewById(R.id.tab_news)).getCurrentTextColor());
        assertEquals(R.drawable.img_message_unselected, shadowOf(((ImageView) a.findViewById(R.id.view_message)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.channel_layout).performClick();
        assertEquals(3, ((ViewPager) a.findViewById(R.id.tabpager)).getCurrentItem());
        WebView channel = page(a, 3).getRefreshableView();
        assertEquals("file:///android_asset/phpwind-native-h5/forumsCategory.html", last(RecordingWebView.urls(channel)));
        int blue = a.getResources().getColor(R.color.blue_style);
        assertEquals(blue, ((TextView) a.findViewById(R.id.text_channel)).getCurrentTextColor());
        assertFalse(blue == ((TextView) a.findViewById(R.id.text_trend)).getCurrentTextColor());

        a.findViewById(R.id.discovery_layout).performClick();
        WebView find = ReflectionHelpers.getField(a, "mdiscoveryWV");
        RecordingWebView.finish(find);
        // With no location delivered, the discovery page is initialised with the string 'null'.
        assertTrue(RecordingWebView.urls(find).contains("javascript:init('null')"));
    }

    @Test
    public void pullingAPageAsksItForDataAndItsCallbackShowsItAndEndsTheRefresh() {
        MainActivity a = start(MainActivity.class);
        PullToRefreshWebView p = page(a, 1);
        // The pull must start a refresh that asks page 1 for data through loadData('1'). The
        // callback, invoked as the page's script would, returns a success JSON; once the main
        // looper has run, the page must be told to show() and the refresh must end.
        pull(p);
        assertTrue(p.isRefreshing());
        assertEquals("javascript:loadData('1')", last(RecordingWebView.urls(p.getRefreshableView())));
        assertEquals("{\"success\":true,\"result\":\"\"}", RecordingWebView.call(p.getRefreshableView(), "loadDataCallback", "1", "0"));
        idle();
        assertEquals("javascript:show()", last(RecordingWebView.urls(p.getRefreshableView())));
        assertFalse(p.isRefreshing());
    }

    @Test
    public void tappingTheActionBarScrollsThePageToTheTop() {
        MainActivity a = start(MainActivity.class);
        WebView hot = page(a, 0).getRefreshableView();
        // Clicking the custom action bar view must bring the current page's scroll back to 0 from
        // 400.
        hot.scrollTo(0, 400);
        View menu = ReflectionHelpers.getField(a, "mcustomMenu");
        menu.performClick();
        assertEquals(0, hot.getScrollY());
    }

    @Test
    public void theSlideMenuOpensFromThePortraitAndShowsTheLoginRowWhenLoggedOut() {
        MainActivity a = start(MainActivity.class);
        MenuDrawer drawer = ReflectionHelpers.getField(a, "mmenuDrawer");
        View portrait = ((View) ReflectionHelpers.getField(a, "mcustomMenu")).findViewById(R.id.login_imageView);
        // The portrait opens the drawer. While logged out the menu has two rows, the first holding
        // a login button that starts LoginActivity, and a second tap on the portrait closes the
        // drawer.
        portrait.performClick();
        waitFor("the menu to open", () -> drawer.getDrawerState() == MenuDrawer.STATE_OPEN);
        ListView menu = (ListView) drawer.getMenuView().findViewById(R.id.slideMenu_listView);
        assertEquals(2, menu.getAdapter().getCount());
        menu.getAdapter().getView(0, null, menu).findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        portrait.performClick();
        waitFor("the menu to close", () -> drawer.getDrawerState() == MenuDrawer.STATE_CLOSED);
    }

    @Test
    public void writingOpensLoginWhenLoggedOutAndThePostPageWhenLoggedIn() {
        MainActivity a = start(MainActivity.class);
        // The pencil sits in a popup window that only appears after start, hence the wait.
        waitFor("the pencil", () -> shadowOf(a.getApplication()).getLatestPopupWindow() != null);
        View pencil = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        View pen = pencil.findViewById(R.id.pencil_imageView);
        long t = SystemClock.uptimeMillis();
        // A down, an 80 px move within 50 ms and an up form a drag, which must start no activity.
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 100, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 100, 0));
        idle();
        assertNull("dragging the pencil is no click", nextStarted(a));
        pen.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // publishPost from a page also goes to login while logged out. After login, a fresh main
        // screen sends the same call to PostActivity.
        RecordingWebView.call(page(a, 0).getRefreshableView(), "publishPost");
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        login("admin", "admin123");
        MainActivity b = start(MainActivity.class);
        RecordingWebView.call(page(b, 0).getRefreshableView(), "publishPost");
        assertEquals(PostActivity.class.getName(), nextStarted(b).getComponent().getClassName());
    }

    @Test
    public void backGoesBackInThePageThenAsksForASecondPressThenExits() {
        MainActivity a = start(MainActivity.class);
        WebView hot = page(a, 0).getRefreshableView();
        // Two history entries let the page go back, so the first back press must call goBack once
        // and show no toast.
        shadowOf(hot).pushEntryToHistory("file:///android_asset/phpwind-native-h5/thread.html");
        shadowOf(hot).pushEntryToHistory("file:///android_asset/phpwind-native-h5/read.html");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(hot).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
        // With the history empty, the first press only shows the exit hint and the second finishes
        // the activity.
        hot.clearHistory();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.exit_app_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void returningAfterLoginShowsTheUserInTheMenuAndTheConversationListAndReloadsMyPages() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        login("admin", "admin123");
        // Stopping and restarting the same activity after login is how these checks see the new
        // user: the menu must grow to four rows headed by the name, page 5 must become a
        // MessageListView, and page 2 must reload dynamic_my.html.
        c.pause().stop().restart().start().resume();
        MenuDrawer drawer = ReflectionHelpers.getField(a, "mmenuDrawer");
        ListView menu = (ListView) drawer.getMenuView().findViewById(R.id.slideMenu_listView);
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals("admin", ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.username_textView)).getText().toString());
        List<View> pages = ReflectionHelpers.getField(a, "mpageViews");
        assertEquals(MessageListView.class, pages.get(5).getClass());
        assertEquals("file:///android_asset/phpwind-native-h5/dynamic_my.html", last(RecordingWebView.urls(page(a, 2).getRefreshableView())));

        // Clearing the login and cycling the activity again must return the menu to two rows and
        // replace the conversation list at page 5.
        GlobalConfigure.getInstance().getConfigureService().clearLogin();
        c.pause().stop().restart().start().resume();
        assertEquals(2, menu.getAdapter().getCount());
        assertFalse(MessageListView.class.equals(pages.get(5).getClass()));
    }
}
