/*
 * Shows a single picture whose URL comes from the intent. It offers a close button, tap-to-close
 * on the image, a share popup and a long-press menu that saves the picture to a file. A network
 * URL is requested from CacheService. On a cache hit the picture is shown at once. Otherwise the
 * image stays hidden behind the progress bar until loadImageCallBack delivers it. The save menu is
 * registered only once a picture has been set.
 */
package com.obnotix.common_ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_utils.CacheService;
import com.obnotix.common_utils.Utils;
import com.obnotix.h5_activity.SharePopupWindow;
import com.obnotix.share_module.ShareImageManager;

import java.io.File;

public class PictureViewActivity extends UTActivity implements CacheService.CacheServiceCallBack {

    /**
     * Size pair passed to CacheService both for display and for saving.
     */
    private static int defaultWidth = 1080;

    private static int defaultHeight = 720;

    /**
     * Intent extra key carrying the single picture URL.
     */
    public static String PARAM_PICTURE_URL = "pictureurl";

    private ImageView mpictureIV;

    private ProgressBar mloadPB;
    private ImageView mshareIV;
    private RelativeLayout mshareRL;
    private SharePopupWindow msharePW;
    private PopupWindow mpopupWindow = null;
    private String mpictureUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_view_page);

        Intent intent = getIntent();
        mpictureUrl = intent.getStringExtra(PARAM_PICTURE_URL);

        TextView tv = (TextView) findViewById(R.id.close_textView);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mloadPB = (ProgressBar) findViewById(R.id.progressBar);
        mpictureIV = (ImageView) findViewById(R.id.picture_imageView);

        // Only network URLs are fetched; for any other value neither the image nor the progress
        // bar is changed here.
        if (URLUtil.isNetworkUrl(mpictureUrl)) {
            // 网络图片
            Drawable d = CacheService.getInstance()
                    .getImage(mpictureUrl, defaultWidth, defaultHeight, this);
            // Cache hit: show the picture, enable the save menu and hide the spinner. Cache miss:
            // hide the image until loadImageCallBack runs.
            if (d != null) {
                // 读取完成
                mpictureIV.setImageDrawable(d);
                registerForContextMenu(mpictureIV);
                mloadPB.setVisibility(View.GONE);
            } else {
                mpictureIV.setVisibility(View.GONE);
            }
        }

        mpictureIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PictureViewActivity.this.finish();
            }
        });

        mshareRL = (RelativeLayout) findViewById(R.id.share_relativeLayout);
        mshareIV = (ImageView) findViewById(R.id.share_imageView);
        mshareIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mpopupWindow.setFocusable(true);
                mpopupWindow.setOutsideTouchable(true);
                // Title and text are empty; only the picture URL is shared.
                msharePW.setShareInfo("", "", mpictureUrl);

                int width = mshareRL.getWidth();
                // Opens below the share bar, shifted right by half its width and 2 px down; e.g. a
                // 600 px bar gives a 300 px offset.
                mpopupWindow.showAsDropDown(mshareRL, (width / 2), 2);
                msharePW.show();
            }
        });

        initSharePopupMenu();
    }

    @Override
    public void loadImageCallBack(String sourceurl, Drawable picture) {
        // A null picture still reveals the image view and hides the spinner, leaving an empty view
        // with no save menu.
        if (picture != null) {
            // 读取完成
            mpictureIV.setImageDrawable(picture);
            registerForContextMenu(mpictureIV);
        }
        mpictureIV.setVisibility(View.VISIBLE);
        mloadPB.setVisibility(View.GONE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuinfo) {
        super.onCreateContextMenu(menu, view, menuinfo);
        menu.add(0, 0, 0, R.string.save);
        menu.add(0, 1, 1, R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();

        // Id 0 is save; cancel (id 1) does nothing here and, like save, is reported handled by
        // returning true.
        if (pos == 0 && mpictureUrl != null) {
            // 拷贝文件
            File outputFile = Utils.getOutputFile(mpictureUrl);
            // An existing file is reported as saved without copying; a null output file reports
            // failure.
            if (outputFile != null && !outputFile.exists()) {
                // Copies the cached picture, at the same size pair used for display, to the output
                // path; the boolean result picks the toast.
                boolean statusCode = CacheService
                        .getInstance()
                        .copyCacheToFile(
                                Uri.parse(mpictureUrl),
                                defaultWidth,
                                defaultHeight,
                                outputFile.getAbsolutePath());
                if (statusCode ) {
                    Toast.makeText(this, R.string.picture_save_success,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.picture_save_fail,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (outputFile != null && outputFile.exists()) {
                Toast.makeText(this, R.string.picture_save_success,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.picture_save_fail,
                        Toast.LENGTH_SHORT).show();
            }
        }

        return true;
    }

    private void initSharePopupMenu() {

        // 得到屏幕的宽度
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        msharePW = new SharePopupWindow(this, new ShareImageManager(this));
        // Half the screen wide; the height argument is replaced by WRAP_CONTENT two lines below.
        mpopupWindow = new PopupWindow(msharePW, (width / 2), height - 2);

        mpopupWindow.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.popupmenu_background_color)));
        mpopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

    }
}
