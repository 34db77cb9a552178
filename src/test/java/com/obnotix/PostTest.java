/*
 * Robolectric tests that drive the post-writing screen end to end against a local server and then
 * check what the server recorded. Each test logs in and opens PostActivity, then fills in its
 * fields. The test itself starts each screen that PostActivity opens for a result (page, topic,
 * album) and feeds that screen's result back with receiveResult, because Robolectric never returns
 * one on its own. The helpers find views by type, wait for the next activity started for a result,
 * and put text on the clipboard, where the link control reads it from. A nested content provider
 * serves a static list of paths as MediaStore rows for the album test.
 */
package com.obnotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obnotix.common_ui.SelectPictureActivity;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_post.PageSelectActivity;
import com.obnotix.user_post.PostActivity;
import com.obnotix.user_post.TopicSelectActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.PhpwindServer;

public class PostTest extends Harness {
    /**
     * Searches depth first, the root included, and returns the first view that is an instance of
     * type, or null when the tree has none; a root that is itself a GridView is returned
     * unchanged.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null)
                    return v;
            }
        return null;
    }

    static ShadowActivity.IntentForResult started(Activity a) {
        // The one-element array lets the lambda keep the intent it polled.
        // getNextStartedActivityForResult consumes that intent, so two calls in a row return two
        // different starts.
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        waitFor("an activity for result", () -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return r[0];
    }

    static void copyToClipboard(String text) {
        // The link controls read the clipboard of the application context, so this writes there
        // rather than to an activity's clipboard.
        ClipboardManager cm = (ClipboardManager) GlobalConfigure.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    private PostActivity open() {
        login("admin", "admin123");
        PostActivity p = start(PostActivity.class);
        // The default page name is filled in after start, so the tests wait for it before checking
        // or replacing it.
        waitFor("the default page", () -> ((TextView) p.findViewById(R.id.select_page_TextView)).getText().length() > 0);
        return p;
    }

    private static Button send(PostActivity p) {
        // The send button sits in the action bar's custom view, not in the content view, so
        // p.findViewById would not find it.
        return (Button) p.getSupportActionBar().getCustomView().findViewById(R.id.post_ok);
    }

    @Test
    public void aNewPostWithPageTopicLinkFacePicturesAndCameraReachesTheServer() throws Exception {
        // The link title is fetched from this page. Removing logo_3.png leaves one page whose logo
        // cannot load, which the recycled-row check below needs.
        server.files.put("page.html", "<html><head><title>Hello page</title></head><body></body></html>".getBytes("UTF-8"));
        server.files.remove("logo_3.png");
        PostActivity p = open();
        assertEquals("灌水乐园", ((TextView) p.findViewById(R.id.select_page_TextView)).getText().toString());

        p.findViewById(R.id.page_select_LinearLayout).performClick();
        // Clicking the page row starts PageSelectActivity for a result; starting it with that same
        // intent gives it the page list PostActivity sent.
        ShadowActivity.IntentForResult pages = started(p);
        PageSelectActivity ps = start(PageSelectActivity.class, pages.intent);
        ExpandableListView list = (ExpandableListView) ps.findViewById(R.id.page_listView);
        // A null convertView makes the adapter build a fresh row for child 0 of group 0.
        View first = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        ImageView logo = (ImageView) first.findViewById(R.id.logo_imageView);
        waitFor("the first page's logo", () -> logo.getDrawable() instanceof BitmapDrawable);
        Drawable firstLogo = logo.getDrawable();
        // the row is used again for a page whose logo is not there
        assertNotSame(firstLogo, ((ImageView) list.getExpandableListAdapter().getChildView(0, 1, false, first, list).findViewById(R.id.logo_imageView)).getDrawable());
        View child = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals("新手报到", ((TextView) child.findViewById(R.id.page_name_textView)).getText().toString());
        child.findViewById(R.id.select_button).performClick();
        // Hands the picker's result code and intent back by hand, since Robolectric does not
        // deliver it.
        shadowOf(p).receiveResult(pages.intent, shadowOf(ps).getResultCode(), shadowOf(ps).getResultIntent());
        assertEquals("新手报到", ((TextView) p.findViewById(R.id.select_page_TextView)).getText().toString());

        ((EditText) p.findViewById(R.id.title_editText)).setText("My title");
        ((EditText) p.findViewById(R.id.post_edittext)).setText("Some text");

        p.findViewById(R.id.topic_toggleButton).performClick();
        ShadowActivity.IntentForResult topic = started(p);
        TopicSelectActivity ts = start(TopicSelectActivity.class, topic.intent);
        ListView topics = (ListView) ts.findViewById(R.id.topic_listView);
        // The server offers exactly three topics; the first one chosen becomes the hashtag prefix
        // of the content.
        waitFor("the topics", () -> topics.getAdapter().getCount() == 3);
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
        ts.getSupportActionBar().getCustomView().findViewById(R.id.ok_button).performClick();
        shadowOf(p).receiveResult(topic.intent, shadowOf(ts).getResultCode(), shadowOf(ts).getResultIntent());

        p.findViewById(R.id.link_toggleButton).performClick();
        // The clipboard must be set before the add click, which is what reads it.
        copyToClipboard("http://127.0.0.1:8765/attachment/page.html");
        p.findViewById(R.id.add_imageView).performClick();
        waitFor("the link title", () -> ((TextView) p.findViewById(R.id.link_View).findViewById(R.id.title_textView)).getText().toString().contains("Hello page"));

        p.findViewById(R.id.face_toggleButton).performClick();
        GridView faces = find(p.findViewById(R.id.face_View), GridView.class);
        // Face 0 is written into the content as [s:1].
        faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);

        p.findViewById(R.id.picture_toggleButton).performClick();
        ViewGroup gallery = (ViewGroup) p.findViewById(R.id.picture_View).findViewById(R.id.gallery_linearLayout);
        // The gallery ends with the add tile, so the last child opens the album. After one picture
        // is added the count is 2, and after the photo it is 3.
        gallery.getChildAt(gallery.getChildCount() - 1).findViewById(R.id.pic_imageView).performClick();
        ShadowActivity.IntentForResult album = started(p);
        assertEquals(SelectPictureActivity.class.getName(), album.intent.getComponent().getClassName());
        shadowOf(p).receiveResult(album.intent, Activity.RESULT_OK, AccountsTest.album(AccountsTest.picture("a.png")));
        waitFor("the thumbnail", () -> gallery.getChildCount() == 2);

        p.findViewById(R.id.camera_toggleButton).performClick();
        ShadowActivity.IntentForResult camera = started(p);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to EXTRA_OUTPUT, so the test moves a picture to that path
        // and returns an empty intent. The activity then reads the file from the path it chose
        // itself.
        new File(AccountsTest.picture("photo.png")).renameTo(new File(photo.getPath()));
        shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        waitFor("the photo", () -> gallery.getChildCount() == 3);
        // Adding a photo leaves the picture panel open.
        assertTrue(((ToggleButton) p.findViewById(R.id.picture_toggleButton)).isChecked());

        send(p).performClick();
        waitFor("the post", p::isFinishing);
        assertEquals(p.getString(R.string.post_ok), ShadowToast.getTextOfLatestToast());
        PhpwindServer.Post t = server.threads.get(server.threads.size() - 1);
        // fid 3 comes from the page chosen above, not from the default page.
        assertEquals("3", t.fid);
        assertEquals("My title", t.title);
        // The content is built in this order: topic hashtag, face code, text, then a share tag
        // holding the URL-encoded link and its fetched title. For example, ':' becomes %3A and '/'
        // becomes %2F.
        assertEquals("#新人报道#[s:1]Some text[share=http%3A%2F%2F127.0.0.1%3A8765%2Fattachment%2Fpage.html,]Hello page[/share]", t.content);
        // Two attachments: the album picture and the camera photo.
        assertEquals(2, t.aids.size());
    }

    @Test
    public void aRemovedLinksTitleIsNotPostedWithTheLinkThatReplacedIt() throws Exception {
        server.files.put("page.html", "<html><head><title>Hello page</title></head><body></body></html>".getBytes("UTF-8"));
        PostActivity p = open();
        ((EditText) p.findViewById(R.id.post_edittext)).setText("Some text");
        View link = p.findViewById(R.id.link_View);
        p.findViewById(R.id.link_toggleButton).performClick();
        copyToClipboard("http://127.0.0.1:8765/attachment/page.html");
        link.findViewById(R.id.add_imageView).performClick();
        waitFor("the link title", () -> ((TextView) link.findViewById(R.id.title_textView)).getText().toString().contains("Hello page"));
        link.findViewById(R.id.delete_imageView).performClick();
        // other.html is not on the server, so this link gets no title. The posted share tag must
        // be empty rather than carrying the title of the removed page.
        copyToClipboard("http://127.0.0.1:8765/attachment/other.html");
        link.findViewById(R.id.add_imageView).performClick();
        send(p).performClick();
        waitFor("the post", p::isFinishing);
        assertEquals("Some text[share=http%3A%2F%2F127.0.0.1%3A8765%2Fattachment%2Fother.html,][/share]",
                server.threads.get(server.threads.size() - 1).content);
    }

    @Test
    public void aLinkRemovedBeforeItsTitleArrivesShowsNoTitle() throws Exception {
        server.files.put("page.html", "<html><head><title>Hello page</title></head><body></body></html>".getBytes("UTF-8"));
        PostActivity p = open();
        View link = p.findViewById(R.id.link_View);
        p.findViewById(R.id.link_toggleButton).performClick();
        copyToClipboard("http://127.0.0.1:8765/attachment/page.html");
        link.findViewById(R.id.add_imageView).performClick();
        // the title is fetched and waits in the queue while the link is removed
        ((Thread) ReflectionHelpers.getField(ReflectionHelpers.getField(link, "mcapture"), "mthread")).join();
        // The fetch thread has ended, but its result is still queued on the main looper. idle then
        // runs it after the delete.
        link.findViewById(R.id.delete_imageView).performClick();
        idle();
        assertEquals("", ((TextView) link.findViewById(R.id.title_textView)).getText().toString());
    }

    @Test
    public void aPhotoTakenWhileThePostScreenWasRecreatedIsAdded() throws Exception {
        login("admin", "admin123");
        // The controller is kept so that the same activity can be recreated while the camera is
        // still out.
        ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class).setup();
        c.get().findViewById(R.id.camera_toggleButton).performClick();
        ShadowActivity.IntentForResult camera = started(c.get());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        new File(AccountsTest.picture("photo.png")).renameTo(new File(photo.getPath()));
        // The result goes to the new instance, so the photo's output path has to survive
        // recreation for the photo to be found.
        PostActivity p = c.recreate().get();
        shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ViewGroup gallery = (ViewGroup) p.findViewById(R.id.picture_View).findViewById(R.id.gallery_linearLayout);
        // Two children: the add tile and the photo.
        waitFor("the photo", () -> gallery.getChildCount() == 2);
    }

    @Test
    public void tooShortTextCannotBeSentAndAnInvalidClipboardLinkIsRefused() {
        PostActivity p = open();
        ((EditText) p.findViewById(R.id.post_edittext)).setText("ab");
        // Two characters are too few, so send stays disabled.
        assertFalse(send(p).isEnabled());
        p.findViewById(R.id.link_toggleButton).performClick();
        // about:blank is refused with the invalid-URL toast, and no link is added.
        copyToClipboard("about:blank");
        p.findViewById(R.id.add_imageView).performClick();
        assertEquals(p.getString(R.string.clip_content_invalid_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPictureThatCannotBeCompressedFailsTheUploadWithAMessage() throws Exception {
        PostActivity p = open();
        ((EditText) p.findViewById(R.id.post_edittext)).setText("Some text");
        p.findViewById(R.id.picture_toggleButton).performClick();
        ViewGroup gallery = (ViewGroup) p.findViewById(R.id.picture_View).findViewById(R.id.gallery_linearLayout);
        gallery.getChildAt(0).findViewById(R.id.pic_imageView).performClick();
        ShadowActivity.IntentForResult album = started(p);
        String path = AccountsTest.picture("gone.png");
        shadowOf(p).receiveResult(album.intent, Activity.RESULT_OK, AccountsTest.album(path));
        waitFor("the thumbnail", () -> gallery.getChildCount() == 2);
        // the compressed copy cannot be written: a folder stands in its place
        new File(p.getFilesDir(), "uploadCompressPicture.jpg").mkdirs();
        send(p).performClick();
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(p.getString(R.string.client_error), ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        // The thread count stays at one, so no post reached the server.
        assertEquals(1, server.threads.size());
    }

    /** The device's picture library: MediaStore answers with the pictures on the storage card. */
    public static class PictureLibrary extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance itself; the test fills the
         * list, and query reads it.
         */
        static final List<String> spictures = new ArrayList<String>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores projection, selection and order and returns every path, with _ID counting
            // from 1.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < spictures.size(); i++)
                c.addRow(new Object[] {i + 1, spictures.get(i)});
            // Registers the URI so that a later notifyChange makes the album query again.
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }

        /**
         * Reading is all these tests need; the provider reports created, and the write methods
         * change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theAlbumListsItsFoldersAndReturnsThePicturesChosen() throws Exception {
        // Both pictures sit in one folder, so the album shows a single folder row.
        File camera = new File(GlobalConfigure.getInstance().getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        PictureLibrary.spictures.clear();
        for (String n : new String[] {"one.png", "two.png"}) {
            File f = new File(camera, n);
            new File(AccountsTest.picture(n)).renameTo(f);
            PictureLibrary.spictures.add(f.getPath());
        }
        // Registered under the MediaStore authority, so the album's queries reach this provider.
        Robolectric.buildContentProvider(PictureLibrary.class).create(MediaStore.AUTHORITY);
        SelectPictureActivity a = start(SelectPictureActivity.class, new Intent().putExtra("MAX_IMAGES", 9).putExtra("SELECT_STYLE", 0));
        ListView folders = (ListView) a.findViewById(R.id.picture_dir_listView);
        waitFor("the folders", () -> folders.getAdapter().getCount() == 1);
        // Lets the list lay out its rows so that getChildAt returns them.
        idle();
        assertEquals(1, folders.getChildCount());
        View folder = folders.getChildAt(0);
        // Strips non-digits from the count label; "(2)", for instance, gives "2".
        assertEquals("2", ((TextView) folder.findViewById(R.id.picnum_textView)).getText().toString().replaceAll("\\D", ""));
        // a picture is taken while the album is open: the library answers anew
        File three = new File(camera, "three.png");
        new File(AccountsTest.picture("three.png")).renameTo(three);
        PictureLibrary.spictures.add(three.getPath());
        // Fires the change the provider's cursor listens on, so the count rises to 3 without
        // reopening the album.
        a.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        waitFor("the new picture", () -> ((TextView) folders.getChildAt(0).findViewById(R.id.picnum_textView)).getText().toString().replaceAll("\\D", "").equals("3"));
        folder = folders.getChildAt(0);
        folders.performItemClick(folder, 0, 0);
        GridView grid = (GridView) a.findViewById(R.id.picture_gridview);
        waitFor("the pictures", () -> grid.getAdapter().getCount() == 3);
        for (int i = 0; i < 2; i++)
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        a.getSupportActionBar().getCustomView().findViewById(R.id.ok_button).performClick();
        // The result under realpic must be the first two paths in the order they were chosen.
        assertEquals(PictureLibrary.spictures.subList(0, 2), shadowOf(a).getResultIntent().getStringArrayListExtra("realpic"));
    }
}
