/*
 * Shows a list of picture URLs as swipeable pages, one prebuilt PictureViewItem per URL, with a
 * circle indicator and a share popup. A page's picture is requested from CacheService when the
 * page is selected, or in onCreate for the first page. If the cache has it, the picture is set at
 * once. Otherwise the URL and page index are recorded in mloadPictureMap until loadImageCallBack
 * delivers the drawable. A picture that has been shown gets a long-press menu that copies it to a
 * file; tapping any picture closes the activity.
 */
package com.obnotix.common_ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_utils.CacheService;
import com.obnotix.common_utils.Utils;
import com.obnotix.h5_activity.SharePopupWindow;
import com.obnotix.share_module.ShareImageManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiPictureViewActivity extends UTActivity implements CacheService.CacheServiceCallBack {

    /**
     * Width given to CacheService, together with defaultHeight, both when fetching a picture for
     * display and when copying it to a file, so the two calls use the same size pair.
     */
    private static int defaultWidth = 1080;

    private static int defaultHeight = 720;

    // 参数 : String[]
    public static final String PARAM_PICTURE = "picture_url_list";

    // 参数
    public static final String PARAM_THUMBS = "thumb_path_list";

    // 参数 : int
    public static final String PARAM_POS = "show_position";

    /**
     * Page whose long press opened the current context menu; set in onCreateContextMenu and read
     * in onContextItemSelected to find which URL to save.
     */
    private PictureViewItem mcontextMenuIV = null;
    /**
     * One prebuilt page view per URL, at the same index as mpictureUrlList; the adapter hands
     * these out instead of creating new views.
     */
    private ArrayList<PictureViewItem> mpictureList;

    private ViewPager mvp;

    private CirclePageIndicator mvpindicator;

    private ImageView mshareIV = null;

    private RelativeLayout mshareRL;

    private SharePopupWindow msharePW;

    private PopupWindow mpopupWindow = null;
    private ArrayList<String> mpictureUrlList;
    private ArrayList<String> mthumbsList;
    /**
     * Maps a URL still being fetched to the page index waiting for it. Entries are added on a
     * cache miss and removed in loadImageCallBack. Because it is keyed by URL, two pages with the
     * same URL keep only the last requested index.
     */
    private HashMap<String, Integer> mloadPictureMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_picture_view_page);

        mloadPictureMap = new HashMap<String, Integer>();

        mpictureUrlList = new ArrayList<String>();
        Intent intent = getIntent();

        String[] pictureArray = intent.getStringArrayExtra(PARAM_PICTURE);

        // A missing extra leaves the list empty, which gives a pager with no pages.
        if (pictureArray != null) {
            for (int i = 0; i < pictureArray.length; i++) {
                mpictureUrlList.add(pictureArray[i]);
            }
        }

        mpictureList = new ArrayList<PictureViewItem>(mpictureUrlList.size());
        ImageViewListener ivlistener = new ImageViewListener();

        // Every page shares one click listener, so tapping any picture closes the activity.
        for (int i = 0; i < mpictureUrlList.size(); i++) {
            PictureViewItem iv = new PictureViewItem(this);
            iv.setOnClickListener(ivlistener);
            mpictureList.add(iv);
        }

        mthumbsList = new ArrayList<String>();
        String[] thumbArray = intent.getStringArrayExtra(PARAM_THUMBS);
        if (thumbArray != null) {
            for (int i = 0; i < thumbArray.length; i++) {
                mthumbsList.add(thumbArray[i]);
            }
        }

        int position = intent.getIntExtra(PARAM_POS, 0);

        mshareRL = (RelativeLayout) findViewById(R.id.share_relativeLayout);
        mshareIV = (ImageView) findViewById(R.id.share_imageView);
        mshareIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // mpopupWindow and msharePW are created by initSharePopupMenu at the end of
                // onCreate, before any click can be delivered.
                mpopupWindow.setFocusable(true);
                mpopupWindow.setOutsideTouchable(true);
                // Shares the URL of the page currently shown, so the shared picture follows the
                // pager's current item.
                msharePW.setShareInfo("", "", mpictureUrlList.get(mvp.getCurrentItem()));

                int width = mshareRL.getWidth();
                // Example: with a 600 px wide share bar, the popup opens 300 px right of the bar's
                // left edge and 2 px below it.
                mpopupWindow.showAsDropDown(mshareRL, (width / 2), 2);
                msharePW.show();
            }
        });

        mvp = (ViewPager) findViewById(R.id.picture_viewPager);
        mvp.setAdapter(new ViewPagerAdapter());
        mvpindicator = (CirclePageIndicator) findViewById(R.id.titles);
        // The indicator becomes the pager's page change listener, so ViewPagerListener is
        // registered through it rather than on mvp.
        mvpindicator.setViewPager(mvp);
        mvpindicator.setOnPageChangeListener(new ViewPagerListener());
        mvp.setCurrentItem(position);
        // The pager already starts on item 0, so asking for 0 raises no page change and
        // onPageSelected never loads the first picture; it is fetched here instead. Any other
        // start position is loaded through ViewPagerListener.
        if (position == 0) {
            String url = mpictureUrlList.get(position);

            // Only network URLs are fetched; any other string leaves its page on the progress bar.
            if (URLUtil.isNetworkUrl(url)) {
                // 网络图片
                Drawable d = CacheService.getInstance().getImage(url, defaultWidth,
                        defaultHeight, this);
                if (d != null) {
                    // 读取完成
                    mpictureList.get(position).setPicture(d);
                    // The save menu is attached only once a picture is on screen.
                    registerForContextMenu(mpictureList.get(position));
                } else {
                    mloadPictureMap.put(url, position);
                }
            }
        }

        initSharePopupMenu();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void loadImageCallBack(String sourceurl, Drawable picture) {
        // 图片加载完成后回调，更新等待该图片的页面
        Integer value = mloadPictureMap.get(sourceurl);

        // No entry means no page is waiting on this URL, so the result is dropped.
        if (value != null) {
            int position = value;
            mpictureList.get(position).setPicture(picture);

            mloadPictureMap.remove(sourceurl);
            registerForContextMenu(mpictureList.get(position));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuinfo) {
        super.onCreateContextMenu(menu, view, menuinfo);
        // Item id 0 is save and id 1 is cancel; only id 0 is acted on in onContextItemSelected,
        // and every item is reported as handled.
        menu.add(0, 0, 0, R.string.save);
        menu.add(0, 1, 1, R.string.cancel);

        mcontextMenuIV = (PictureViewItem) view;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();

        if (pos == 0 && mcontextMenuIV != null) {
            int size = mpictureList.size();
            int ivpos = -1;

            // Matches by identity against the page views; ivpos stays -1 if the view is not one of
            // them.
            for (int i = 0; i < size; i++) {
                if (mcontextMenuIV == mpictureList.get(i)) {
                    ivpos = i;
                    break;
                }
            }

            if (ivpos != -1) {
                String url = mpictureUrlList.get(ivpos);

                if (url != null) {
                    // 拷贝文件
                    File outputFile = Utils.getOutputFile(url);
                    // A file that already exists counts as saved without copying; a null output
                    // file reports failure.
                    if (outputFile != null && !outputFile.exists()) {
                        boolean statusCode = CacheService
                                .getInstance()
                                .copyCacheToFile(
                                        Uri.parse(url),
                                        defaultWidth,
                                        defaultHeight,
                                        outputFile.getAbsolutePath());
                        if (statusCode) {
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
            }
        }

        return true;
    }

    private void initSharePopupMenu() {

        // 得到屏幕的宽度
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // The popup is half the screen wide, e.g. 540 px on a 1080 px display.
        int width = display.getWidth();
        int height = display.getHeight();

        msharePW = new SharePopupWindow(this, new ShareImageManager(this));
        mpopupWindow = new PopupWindow(msharePW, (width / 2), height - 2);

        mpopupWindow.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.popupmenu_background_color)));
        // Replaces the height given to the constructor, so the popup sizes to its content.
        mpopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Serves the prebuilt views, so a page keeps its loaded picture when the pager removes it and
     * adds it back.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            view.addView(mpictureList.get(position));
            return mpictureList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            PictureViewItem iv = (PictureViewItem) object;
            // Only detaches the view; it stays in mpictureList for reuse.
            view.removeView(iv);
        }

        @Override
        public int getCount() {
            // Both lists are built from the same URLs in onCreate, so this count matches
            // mpictureList.
            return mpictureUrlList.size();
        }
    }

    private class ViewPagerListener implements ViewPager.OnPageChangeListener {
        public ViewPagerListener() {
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Requests the picture every time a page is selected, including pages seen before; the
         * cache answers at once or later through loadImageCallBack.
         */
        @Override
        public void onPageSelected(int position) {
            String url = mpictureUrlList.get(position);

            if (URLUtil.isNetworkUrl(url)) {
                // 网络图片
                Drawable d = CacheService.getInstance().getImage(url,
                        defaultWidth, defaultHeight,
                        MultiPictureViewActivity.this);
                if (d != null) {
                    // 读取完成
                    mpictureList.get(position).setPicture(d);

                    registerForContextMenu(mpictureList.get(position));
                } else {
                    mloadPictureMap.put(url, position);
                }
            }
        }
    }

    private class ImageViewListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MultiPictureViewActivity.this.finish();
        }
    }

    /**
     * Starts with a hidden transparent image and a visible progress bar; setPicture swaps the two
     * and loading swaps them back.
     */
    private class PictureViewItem extends LinearLayout {
        private ImageView pictureIV;
        private ProgressBar loadPB;

        public PictureViewItem(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.picture_view_item, this);

            pictureIV = (ImageView) findViewById(R.id.imageView);
            pictureIV.setImageResource(android.R.color.transparent);
            pictureIV.setVisibility(View.GONE);
            loadPB = (ProgressBar) findViewById(R.id.progressBar);
            loadPB.setVisibility(View.VISIBLE);
        }

        public void setPicture(Drawable d) {
            // 读取完成
            pictureIV.setVisibility(View.VISIBLE);
            pictureIV.setImageDrawable(d);
            loadPB.setVisibility(View.GONE);
        }

        public void loading() {
            pictureIV.setVisibility(View.GONE);
            loadPB.setVisibility(View.VISIBLE);
        }
    }
}
