/*
 * Shows a centered dialog that posts a link, with the user's comment, to a page the user picks. On
 * create it starts two background jobs, link capture for the title and a category page fetch. Both
 * report to one Handler on the main thread: the capture result fills the title and enables the
 * share button, and the page list picks a default page. Tapping the page label opens
 * PageSelectActivity through the host activity, which must hand the answer back through setResult.
 * Sharing builds a tagged text body and starts an upload thread, and an OK result closes the
 * dialog.
 */
package com.obnotix.h5_activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.WaittingDialog;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.server_interface.GetCategoryPageInfoThread;
import com.obnotix.server_interface.UploadTextThread;
import com.obnotix.user_post.CaptureLinkContent;
import com.obnotix.user_post.CategoryPageInfo;
import com.obnotix.user_post.PageSelectActivity;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ShareDialog extends Dialog {
    private Activity mactivity;
    /**
     * Selected page id, null until setDefaultPage finds a default or the user picks one, and
     * passed to the upload as it stands.
     */
    private String mpageID = null;
    private String mpageName = null;
    private CaptureLinkContent mcapture;
    private EditText minputET;
    private TextView mpageTV;
    private TextView mtitleTV;
    private Button mshareBn;
    private WaittingDialog mpd;
    private Thread mpostThread = null;
    private Thread mpageInfoThread = null;
    private String murl;
    private String mtitle;
    /**
     * Set only when the page fetch succeeds; the page label refuses to open the picker while this
     * is null or empty.
     */
    private ArrayList<CategoryPageInfo> mpageList;
    private int menableCount = 0;

    /**
     * Request code the host activity must match in onActivityResult to route the picker's answer
     * to setResult.
     */
    public static final int PAGE_SELECT_RESULT = 11;
    
    public ShareDialog(Context context, String url, String title) {
        super(context);
        // The context must be an Activity or this cast throws; the activity is needed to start the
        // picker for a result.
        mactivity = (Activity)context;
        // Window features must be requested before the content view is set, which happens later in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        murl = url;
        mtitle = title;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);
        
        Window window = getWindow();
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        WindowManager manager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        // Three quarters of the screen width, with the division done first: a 1080-pixel display
        // gives 1080 / 4 = 270, then 270 * 3 = 810, and a 1079-pixel one gives 269 * 3 = 807.
        lp.width = (manager.getDefaultDisplay().getWidth() / 4) * 3;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        mtitleTV = (TextView)findViewById(R.id.title_textView);
        minputET = (EditText)findViewById(R.id.input_editText);
        mpageTV = (TextView)findViewById(R.id.page_textView);
        mpageTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mpageList == null) || 
                    (mpageList.size() == 0)) {
                    Toast.makeText(getContext(), R.string.get_page_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(mactivity, PageSelectActivity.class);
                if (mpageID == null) {
                    // The picker always gets a page_id extra, which is empty when nothing is
                    // selected yet.
                    intent.putExtra("page_id", "");
                } else {
                    intent.putExtra("page_id", mpageID);
                }
                intent.putParcelableArrayListExtra("page_list", mpageList);
                mactivity.startActivityForResult(intent, PAGE_SELECT_RESULT);
            }
        });

        mshareBn = (Button)findViewById(R.id.share_button);
        mshareBn.setOnClickListener(new ShareClickListener());

        Button cancelBn = (Button)findViewById(R.id.cancel_button);
        cancelBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dismiss();
            }
        });
        
        mcapture = new CaptureLinkContent();
        // Both jobs run at once and may answer in either order; the handler deals with each result
        // on its own.
        mcapture.start(mhandler, murl);
        mpageInfoThread = new GetCategoryPageInfoThread(mhandler);
        mpageInfoThread.start();
    }

    @Override
    public void dismiss() {
        // Interrupts the page fetch and waits for it to end, so no page result is handled after
        // the dialog closes; the join blocks the calling thread until the fetch stops.
        if ((mpageInfoThread != null) &&
            mpageInfoThread.isAlive()) {
            try {
                mpageInfoThread.interrupt();
                mpageInfoThread.join();
            } catch (InterruptedException e) {}
            mpageInfoThread = null;
        }
        super.dismiss();
    }

    /**
     * Called by the host activity with the picker's answer. Only RESULT_OK changes the selection,
     * and the id is taken even when no name comes back.
     */
    public void setResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String pageName = data.getStringExtra("page_name");
            mpageID = data.getStringExtra("page_id");
            if (pageName != null) {
                mpageTV.setText(pageName);
            }
        }
    }

    private void showShareContent(String title) {
        mtitle =  title;
        mtitleTV.setText(mtitle);
        enableShareCount();
    }

    /**
     * Counts finished capture results; one result, whether success or failure, is enough to enable
     * the share button.
     */
    private void enableShareCount() {
        menableCount += 1;
        if (menableCount >= 1) {
            mshareBn.setEnabled(true);
        }
    }

    /**
     * Walks all groups, with a later non-empty pageDefaultID replacing an earlier one, and picks
     * the child whose id matches. The first child seen is the fallback. For example, with group A
     * (no default, children a1, a2) and group B (default b2, children b1, b2), a1 is the fallback
     * until B's loop matches b2. The label changes only if some group had a default id.
     */
    private void setDefaultPage() {
        String defaultPage = null;
        String defaultID = null;
        String defaultPageID = null;
        int len = mpageList.size();
        for(int i = 0; i < len; i++) {
            CategoryPageInfo cpi = mpageList.get(i);
            if ((cpi.pageDefaultID != null) &&
                (!cpi.pageDefaultID.isEmpty())) {
                defaultID = cpi.pageDefaultID;
            }
            int clen = cpi.childPageLists.size();
            for(int j = 0; j < clen; j++) {
                if ((defaultID != null) &&
                    (cpi.childPageLists.get(j).pageID.equals(defaultID))) {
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
        if ((defaultPage != null) &&
            (defaultID != null)) {
            mpageTV.setText(defaultPage);
            mpageID = defaultPageID;
        }
    }
    
    /**
     * Runs on the thread that created the dialog and receives results from the capture, page fetch
     * and upload jobs.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == HttpClientRequest.REQUEST_OK) {
                // REQUEST_OK carries two kinds of result, told apart by the exact class of
                // msg.obj.
                if (msg.obj.getClass().equals(ResponseResult.class)) {
                    if (mpd != null) {
                        mpd.dismiss();
                    }
                    ResponseResult rr = (ResponseResult)msg.obj;
                    if (rr.isOK) {
                        Toast.makeText(getContext(), R.string.share_ok, Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), rr.errMsg, Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.obj.getClass().equals(GetCategoryPageInfoThread.CategoryPageInfoResult.class)) {
                    GetCategoryPageInfoThread.CategoryPageInfoResult cpir = 
                        (GetCategoryPageInfoThread.CategoryPageInfoResult)msg.obj;
                    if (cpir.isOK) {
                    	mpageList = cpir.pageInfoList;
                        setDefaultPage();
                        // Clearing the reference makes dismiss skip the interrupt and join once
                        // the fetch has finished.
                        mpageInfoThread = null;
                    } else {
                        Toast.makeText(getContext(), 
                                       getContext().getResources().getString(R.string.response_error),
                                       Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (msg.what == CaptureLinkContent.CAPTURE_OK){
                String title = (String)msg.obj;
                showShareContent(title);
            } else if (msg.what == CaptureLinkContent.CAPTURE_EXCEPTION) {
                Toast.makeText(getContext(), R.string.share_title_error, Toast.LENGTH_SHORT).show();
                showShareContent("");
            } else {
                // Any other message is treated as an error, and arg1 holds the string resource id
                // of its text.
                if (mpd != null) {
                    if (mpd.isShowing()) {
                        mpd.dismiss();
                    }
                }
                Toast.makeText(getContext(), 
                               getContext().getResources().getString(msg.arg1),
                               Toast.LENGTH_SHORT).show();
            }    
        }
    };

    private class  ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The wait dialog is created before the URL check but shown only after the upload
            // thread starts.
            mpd = new WaittingDialog(getContext());
            String text = minputET.getText().toString();

            try {
                if (murl == null) {
                    Toast.makeText(getContext(), R.string.share_url_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The body is the user's text followed by a share tag that holds the URL-encoded
                // link and the captured title, so characters such as : and / in the link appear as
                // %3A and %2F.
                text += "[share=" + URLEncoder.encode(murl, "UTF-8") + "," +
                    URLEncoder.encode("", "UTF-8") + "]" +
                    mtitle + "[/share]";
            } catch (Exception e) {

            }

            // mpageID may still be null here if no page was chosen or found; the security key is
            // read at tap time.
            mpostThread = new UploadTextThread(mhandler,
                                               mpageID,
                                               "",
                                               text,
                                               null,
                                               GlobalConfigure.getInstance().getConfigureService().getSecurityKey());
            mpostThread.start();
            mpd.show();            
        }
    }

}
