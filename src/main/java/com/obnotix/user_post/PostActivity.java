/*
 * Lets the user write a post and submit it to a page: a title field, a body field, a
 * MultiInputController holding text, pictures, topic and link, and a page selector. When the
 * Intent names no page, a background thread fetches the category list and a default page is picked
 * from it. Submitting uploads the attached pictures one at a time, collects the IDs the server
 * returns, and then sends the text along with those IDs. Every worker thread reports to the one
 * Handler mhandler, which picks the next step from the class of the message object; onDestroy
 * interrupts and joins any live workers.
 */
package com.obnotix.user_post;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.HintWaittingDialog;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.server_interface.GetCategoryPageInfoThread;
import com.obnotix.server_interface.UploadPictureThread;
import com.obnotix.server_interface.UploadTextThread;

import java.net.URLEncoder;
import java.util.ArrayList;

public class PostActivity extends UTActivity {
    public final static String PARAM_PAGE_ID = "page_id";
    public final static String PARAM_PAGE_NAME = "page_name";
    public final static String PARAM_TOPIC = "topic";
    /**
     * Body field; its length alone decides whether the post button is enabled.
     */
    private EditText meditText;
    private EditText mtitleET;
    private TextView mpageTV;
    private ImageView mdirectiveIV;
    private TextView mnullTV;
    private MultiInputController mcontroller;

    private Button mpostBn;
    /**
     * Stays null until the Intent, the default-page logic or the page picker supplies a page ID;
     * it is passed to both the picture and text uploads.
     */
    private String mpageID = null;
    /**
     * Category tree from the server, handed to PageSelectActivity; it stays empty until the fetch
     * succeeds.
     */
    private ArrayList<CategoryPageInfo> mpageList;

    private final int TOPIC_ACTIVITY_CODE = 0;
    private final int LINK_ACTIVITY_CODE = 1;
    private final int CAMERA_ACTIVITY_CODE = 2;
    private RelativeLayout mrootLayout;
    private LinearLayout mselectPageLL;
    private ActionBar mbar;
    /**
     * Snapshot of the controller's content taken when posting starts. Picture uploads consume its
     * picsList from the front, so it is both the queue and the source of the final text.
     */
    private MultiInputController.MultiInputResult mmr;
    private String msendLink;
    private ArrayList<String> msendPics;
    private HintWaittingDialog mpd;
    /**
     * Read fresh on each post click; if it is null, the click does nothing.
     */
    private String msecurityKey;
    /**
     * References to the running workers, kept so onDestroy can stop them.
     */
    private Thread mcpageInfoThread = null;
    private Thread mpictureUploadThread = null;
    private Thread mpostThread = null;
    /**
     * Attachment IDs returned by successful picture uploads, in upload order; cleared at the start
     * of each post attempt.
     */
    private ArrayList<String> mpictureIDs;
    /**
     * One-based number of the picture being uploaded, used only in the progress message.
     */
    private int muploadingPictureCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_page);
        mpictureIDs = new ArrayList<String>();
        mpageList = new ArrayList<CategoryPageInfo>();
        mpd = new HintWaittingDialog(this);
        mrootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        mrootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new MyWindowSizeChange());
        TextView hint_textView = (TextView) findViewById(R.id.hint_textView);
        hint_textView.setTypeface(mtf);
        mtitleET = (EditText) findViewById(R.id.title_editText);
        mtitleET.setTypeface(mtf);
        meditText = (EditText) findViewById(R.id.post_edittext);
        meditText.setTypeface(mtf);
        // Enables posting only once the body reaches PostLimitUtils.sminTextLen characters.
        meditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // mpostBn is assigned only in onCreateOptionsMenu, so text changes before the menu
                // exists are skipped.
                if (mpostBn != null) {
                    if (s.length() >= PostLimitUtils.sminTextLen) {
                        mpostBn.setEnabled(true);
                    } else {
                        mpostBn.setEnabled(false);
                    }
                }
            }
        });
        mpageTV = (TextView) findViewById(R.id.select_page_TextView);
        mpageTV.setTypeface(mtf);
        mdirectiveIV = (ImageView) findViewById(R.id.directive_imageView);
        PageSelectListener psListener = new PageSelectListener();
        mselectPageLL = (LinearLayout) findViewById(R.id.page_select_LinearLayout);
        mselectPageLL.setOnClickListener(psListener);
        mnullTV = (TextView) findViewById(R.id.null_textView);
        mnullTV.setTypeface(mtf);

        mcontroller = (MultiInputController) findViewById(R.id.multi_input_controller);
        mcontroller.initFocus(meditText);
        mcontroller.setInputListener(new MyMultiInputListener());

        Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final Intent intent = getIntent();
        String pageID = intent.getStringExtra(PARAM_PAGE_ID);
        String pageName = intent.getStringExtra(PARAM_PAGE_NAME);
        String topic = intent.getStringExtra(PARAM_TOPIC);

        // A preset page needs both ID and name. The selector is then locked and its arrow hidden;
        // otherwise the page list is fetched in the background.
        if (pageID != null && pageName != null) {
            mpageTV.setText(pageName);
            mdirectiveIV.setVisibility(View.GONE);
            mpageID = pageID;
            mselectPageLL.setEnabled(false);
        } else {
            loadPage();
        }
        // A topic passed in is wrapped in '#' marks and sent down the same path as a topic chosen
        // from the picker, with RESULT_OK.
        if (topic != null && !topic.isEmpty()) {
            Intent ti = new Intent();
            ti.putExtra("topic", "#" + topic + "#");
            int resultCode = RESULT_OK;
            topicAction(ti, resultCode);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        mcontroller.onStop();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        mcontroller.onRestart();
        super.onRestart();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {

        // Interrupt, then join, so no worker posts to mhandler after teardown. join blocks the UI
        // thread until the worker ends, and an InterruptedException is ignored.
        if (mcpageInfoThread != null && mcpageInfoThread.isAlive()) {
            try {
                mcpageInfoThread.interrupt();
                mcpageInfoThread.join();
            } catch (InterruptedException e) {
            }
            mcpageInfoThread = null;
        }

        if (mpictureUploadThread != null && mpictureUploadThread.isAlive()) {
            try {
                mpictureUploadThread.interrupt();
                mpictureUploadThread.join();
            } catch (InterruptedException e) {
            }
            mpictureUploadThread = null;
        }

        if (mpostThread != null && mpostThread.isAlive()) {
            try {
                mpostThread.interrupt();
                mpostThread.join();
            } catch (InterruptedException e) {
            }
            mpostThread = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mbar = getSupportActionBar();
        mbar.setHomeButtonEnabled(false);
        mbar.setDisplayShowCustomEnabled(true);
        View customMenu = LayoutInflater.from(this).inflate(R.layout.post_page_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mbar.setCustomView(customMenu, lp);
        Button cancelBn = (Button) customMenu.findViewById(R.id.post_cancel);
        cancelBn.setTypeface(mtf);
        cancelBn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelPost();
            }
        });
        mpostBn = (Button) customMenu.findViewById(R.id.post_ok);
        mpostBn.setTypeface(mtf);
        // Starts disabled; the TextWatcher on the body field turns it on.
        mpostBn.setEnabled(false);
        mpostBn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                msecurityKey = GlobalConfigure.getInstance()
                        .getConfigureService().getSecurityKey();

                if (msecurityKey != null) {
                    // The text must have at least 3 characters. With pictures, the counter and ID
                    // list are reset and the chain of uploads begins; without pictures, the text
                    // is sent directly.
                    mmr = mcontroller.getResult();

                    if (mmr.text.length() < 3) {
                        Toast.makeText(PostActivity.this,
                                R.string.post_null_hint,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (mmr.picsList.size() > 0) {
                            muploadingPictureCount = 0;
                            mpictureIDs.clear();
                            sendPictures();
                        } else {
                            sendText();
                        }
                    }
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PAGE_SELECT_REQUEST is a final int field with a constant initializer, so it is a
        // compile-time constant and can serve as a case label.
        switch (requestCode) {
            case PAGE_SELECT_REQUEST:
                pageSelectAction(data, resultCode);
                break;
            case MultiInputController.SELECTED_PIC_RESULT:
                pictureAction(data, resultCode);
                break;
            case MultiInputController.SELECTED_CAMERA_RESULT:
                cameraAction(data, resultCode);
                break;
            case MultiInputController.SELECTED_TOPIC_RESULT:
                topicAction(data, resultCode);
            default:
                break;
        }
    }

    private void pageSelectAction(Intent data, int resultCode) {
        // Any result other than RESULT_OK leaves the current page unchanged. A returned null ID
        // still overwrites mpageID, while the label changes only when a name is returned.
        if (resultCode == RESULT_OK) {
            String pageName = data.getStringExtra("page_name");
            mpageID = data.getStringExtra("page_id");
            if (pageName != null) {
                mpageTV.setText(pageName);
            }
        }
    }

    private void pictureAction(Intent data, int resultCode) {
        mcontroller.pictureResult(data, resultCode);
    }

    private void topicAction(Intent data, int resultCode) {
        mcontroller.topicResult(data, resultCode);
    }

    private void cameraAction(Intent data, int resultCode) {
        mcontroller.cameraResult(data, resultCode);
    }

    private class PageSelectListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PostActivity.this, PageSelectActivity.class);
            if (mpageID == null) {
                // An empty string tells the picker that no page is selected yet.
                intent.putExtra("page_id", "");
            } else {
                intent.putExtra("page_id", mpageID);
            }
            intent.putParcelableArrayListExtra("page_list", mpageList);
            startActivityForResult(intent, PAGE_SELECT_REQUEST);
        }
    }

    private final int PAGE_SELECT_REQUEST = 0;

    class MyMultiInputListener implements MultiInputListener {

        @Override
        public void hide() {

        }

        @Override
        public void show() {

        }

        @Override
        public void input(MultiInputController.MultiInputResult input) {

        }

    }

    class MyWindowSizeChange implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // Every layout pass is forwarded so the controller can react to size changes of the
            // root layout, such as the soft keyboard opening.
            mcontroller.onGlobalLayout(mrootLayout);
        }
    }

    private void loadPage() {
        // The result comes back to mhandler as a CategoryPageInfoResult.
        mcpageInfoThread = new GetCategoryPageInfoThread(mhandler);
        mcpageInfoThread.start();
    }

    /**
     * Walks every parent and child page. The first child seen becomes a fallback, and a child
     * whose ID equals the latest non-empty pageDefaultID replaces it. Example: parent A (no
     * default) has children x and y; parent B (default "y2") has children y1 and y2. The fallback
     * is x, then y2 matches and wins. The page is shown only when some parent supplied a default
     * ID.
     */
    private void setDefaultPage() {
        String defaultPage = null;
        String defaultID = null;
        String defaultPageID = null;
        int len = mpageList.size();
        int clen = 0;
        int i = 0;
        int j = 0;
        CategoryPageInfo cpi = null;
        for (i = 0; i < len; i++) {
            cpi = mpageList.get(i);
            if (cpi.pageDefaultID != null && !cpi.pageDefaultID.isEmpty()) {
                defaultID = cpi.pageDefaultID;
            }
            for (j = 0, clen = cpi.childPageLists.size(); j < clen; j++) {
                // The break leaves only this parent's children; a later parent can still set a new
                // default ID and match again.
                if (defaultID != null && cpi.childPageLists.get(j).pageID.equals(defaultID)) {
                    defaultPage = cpi.childPageLists.get(j).pageName;
                    defaultPageID = defaultID;
                    break;
                }
                if (defaultPage == null) {
                    defaultPage = cpi.childPageLists.get(j).pageName;
                    defaultPageID = cpi.childPageLists.get(j).pageID;
                }
            }
        }
        if (defaultPage != null && defaultID != null) {
            mpageTV.setText(defaultPage);
            mpageID = defaultPageID;
        }
    }

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any status other than REQUEST_OK takes the else branch, which reads msg.arg1 as a
            // string resource ID for the error toast.
            if (msg.what == HttpClientRequest.REQUEST_OK) {
                // The three workers share this handler, so the exact runtime class of msg.obj
                // tells the outcomes apart.
                if (msg.obj.getClass().equals(GetCategoryPageInfoThread.CategoryPageInfoResult.class)) {
                    GetCategoryPageInfoThread.CategoryPageInfoResult cpir = (GetCategoryPageInfoThread.CategoryPageInfoResult) msg.obj;
                    if (cpir.isOK) {
                        mpageList = cpir.pageInfoList;
                        setDefaultPage();
                        // The thread reference is cleared only on success, so a failed fetch
                        // leaves it for onDestroy to check.
                        mcpageInfoThread = null;
                    } else {
                        Toast.makeText(PostActivity.this, cpir.errMsg, Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.obj.getClass().equals(UploadPictureThread.UploadPictureResult.class)) {
                    UploadPictureThread.UploadPictureResult upr = (UploadPictureThread.UploadPictureResult) msg.obj;
                    // Example with two pictures: the first success gives IDs [a1] and one path
                    // left, so the next upload starts. The second gives [a1, a2] and no paths
                    // left, so sendText runs. Any failure stops the chain with the dialog
                    // dismissed, and the IDs already collected stay until the next click clears
                    // them.
                    if (upr.isOK) {
                        mpictureIDs.add(upr.aid);
                        mmr.picsList.remove(0);
                        if (mmr.picsList.size() > 0) {
                            sendPictures();
                        } else {
                            sendText();
                        }
                    } else {
                        mpd.dismiss();
                        Toast.makeText(PostActivity.this, upr.errMsg, Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.obj.getClass().equals(ResponseResult.class)) {
                    // The text upload is the last step; on success the activity returns RESULT_OK
                    // and closes.
                    mpd.dismiss();
                    ResponseResult rr = (ResponseResult) msg.obj;
                    if (rr.isOK) {
                        Toast.makeText(PostActivity.this, R.string.post_ok, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK, null);
                        PostActivity.this.finish();
                    } else {
                        Toast.makeText(PostActivity.this, rr.errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (mpd.isShowing()) {
                    mpd.dismiss();
                }
                Toast.makeText(PostActivity.this, getResources().getString(msg.arg1), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void cancelPost() {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Always uploads the head of mmr.picsList; the handler removes it after success, so each call
     * moves one step down the list.
     */
    private void sendPictures() {
        muploadingPictureCount++;
        mpd.setMessage(getResources().getString(R.string.upload_picture_progress_1)
                + muploadingPictureCount
                + getResources().getString(R.string.upload_picture_progress_2));
        // The dialog stays open across consecutive uploads; only its message changes.
        if (!mpd.isShowing()) {
            mpd.show();
        }
        String picturePath = mmr.picsList.get(0);
        mpictureUploadThread = new UploadPictureThread(mhandler, picturePath, mpageID, msecurityKey);
        mpictureUploadThread.start();
    }

    private void sendText() {
        if (mmr.text.length() == 0) {
            Toast.makeText(PostActivity.this, R.string.post_null_hint, Toast.LENGTH_SHORT).show();
        } else {
            mpd.setMessage(getResources().getString(R.string.uploading_text_message));
            if (!mpd.isShowing()) {
                mpd.show();
            }
            // Final body: the typed text, then an optional share block of the form
            // [share=link,picture]title[/share].
            String text = "";

            if (mmr.text.length() != 0) {
                text += mmr.text;
            }
            try {
                if (mmr.link != null) {
                    // The two URLs are URL-encoded, so any comma or bracket in them cannot split
                    // the tag; the title goes in as is. If encoding throws, the whole block is
                    // dropped, because the concatenation happens only after the right-hand side is
                    // fully evaluated.
                    text += "[share=" + URLEncoder.encode(mmr.link.linkUrl, "UTF-8") + ","
                            + URLEncoder.encode(mmr.link.picUrl, "UTF-8") + "]"
                            + mmr.link.title
                            + "[/share]";
                }

            } catch (Exception e) {

            }
            String title = mtitleET.getText().toString();
            // Sends the page, title, body and any picture IDs collected so far; the result arrives
            // at mhandler as a ResponseResult.
            mpostThread = new UploadTextThread(mhandler, mpageID, title, text, mpictureIDs, msecurityKey);
            mpostThread.start();
        }
    }
}
