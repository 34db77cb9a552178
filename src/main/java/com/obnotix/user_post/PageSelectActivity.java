/*
 * Shows the page categories passed in PAGE_LIST as an expandable list with every group open, each
 * child row showing a page's logo, name and select button. Tapping select returns that row's page
 * id and name as RESULT_OK and finishes, while the cancel button in the custom action bar view
 * returns RESULT_CANCELED. Rows get logos through the PageManager singleton and pass themselves as
 * its callback, so a logo that finishes downloading later is drawn into the row still showing that
 * page. The row whose id equals the PAGE_ID extra is shown as already selected, and onDestroy asks
 * PageManager to save its logo records.
 */
package com.obnotix.user_post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnotix.R;
import com.obnotix.common_ui.CircleImageView;
import com.obnotix.common_ui.UTActivity;

import java.util.ArrayList;

public class PageSelectActivity extends UTActivity {
    /**
     * Intent extra keys used both for the incoming list and preselected id and for the returned
     * result.
     */
    public static final String PAGE_LIST = "page_list";
    public static final String PAGE_ID = "page_id";
    public static final String PAGE_NAME = "page_name";

    private ExpandableListView mpageList;
    private MyAdapter mlistAdapter;
    private ArrayList<CategoryPageInfo> mpageInfos;
    private PageManager mpm;

    /**
     * Row chosen most recently; reset to its unselected look when another row is chosen.
     */
    private ListViewHolder mselectHolder = null;
    private String minitPageID = null;

    private interface ListViewHolderListener {
        public void selectListener(ListViewHolder holder);
    }

    /**
     * Called from a row's onClick after the row has already marked itself selected.
     */
    ListViewHolderListener mholderListener = new ListViewHolderListener() {
        @Override
        public void selectListener(ListViewHolder holder) {
            if (mselectHolder == null) {
                mselectHolder = holder;
            }
            else {
                mselectHolder.unselect();
                mselectHolder = holder;
            }

            PageInfo pi = mselectHolder.getInfo();

            Intent intent = new Intent();
            // Extras are added only when set, so the caller reads null for a missing id or name.
            if (pi.pageID != null) {
                intent.putExtra(PageSelectActivity.PAGE_ID, pi.pageID);
            }
            if (pi.pageName != null) {
                intent.putExtra(PageSelectActivity.PAGE_NAME, pi.pageName);
            }
            PageSelectActivity.this.setResult(RESULT_OK, intent);

            PageSelectActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_page_page);

        Intent intent = this.getIntent();
        minitPageID = intent.getStringExtra(PAGE_ID);
        // With no PAGE_ID extra, no row starts marked unless a child's pageID is the empty string.
        if (minitPageID == null) {
            minitPageID = "";
        }
        // A missing list becomes empty, so the adapter shows no groups instead of failing on null.
        mpageInfos = intent.getParcelableArrayListExtra(PAGE_LIST);
        if (mpageInfos == null) {
            mpageInfos = new ArrayList<>();
        }

        mpm = PageManager.getInstance();

        mpageList = (ExpandableListView) findViewById(R.id.page_listView);
        mlistAdapter = new MyAdapter();
        mpageList.setAdapter(mlistAdapter);
        mpageList.setGroupIndicator(null);

        // Each group is expanded once here, and with the group indicator removed headers give no
        // sign of open or closed.
        for (int i = 0; i < mpageInfos.size(); ++i) {
            mpageList.expandGroup(i);
        }

        Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the logo records only if PageManager has changes; its result is ignored.
        mpm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        // The title and cancel button come from a custom view that fills the action bar.
        View customMenu = LayoutInflater.from(this).inflate(R.layout.select_page_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);

        TextView titleTV = (TextView)customMenu.findViewById(R.id.title_textView);
        titleTV.setTypeface(mtf);

        Button cancelBn = (Button)customMenu.findViewById(R.id.cancel_button);
        cancelBn.setTypeface(mtf);
        cancelBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Canceling returns no result data.
                PageSelectActivity.this.setResult(RESULT_CANCELED, null);
                PageSelectActivity.this.finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * One child row; it is also the PageLoadingResult given to getLogo, and because PageManager
     * keeps only a weak reference, a row no longer referenced gets no logo update.
     */
    private class ListViewHolder extends LinearLayout implements View.OnClickListener, PageManager.PageLoadingResult {
        private CircleImageView mlogoCIV;
        private TextView mpageNameTV;
        private Button mpageSelectBn;
        private TextView mpageSelectedTV;
        private PageInfo minfo;
        private ListViewHolderListener mlistener;

        public ListViewHolder(Context context, PageInfo info) {
            super(context);

            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.select_page_listview_holder, this);

            mlogoCIV = (CircleImageView)findViewById(R.id.logo_imageView);

            mpageNameTV = (TextView)findViewById(R.id.page_name_textView);
            mpageNameTV.setTypeface(mtf);

            mpageSelectBn = (Button)findViewById(R.id.select_button);
            mpageSelectBn.setTypeface(mtf);

            mpageSelectedTV = (TextView)findViewById(R.id.selected_textView);
            mpageSelectedTV.setTypeface(mtf);

            // Binds the name and logo before the selected label is hidden and the click listener
            // attached.
            setInfo(info);

            mpageSelectBn.setOnClickListener(this);
            mpageSelectedTV.setVisibility(View.GONE);
        }

        public void setListener(ListViewHolderListener listener) {
            mlistener = listener;
        }

        /**
         * Null info is ignored and the row keeps its previous content. With no logo url the
         * default icon is shown without asking PageManager; otherwise the stored file is shown, or
         * the default icon until onSuccess arrives.
         */
        public void setInfo(PageInfo info) {
            if (info != null) {
                minfo = info;
                mpageNameTV.setText(minfo.pageName);
                if (minfo.pageLogoUrl == null || minfo.pageLogoUrl.isEmpty()) {
                    mlogoCIV.setImageResource(R.drawable.channel_icon);
                }
                else {
                    String logoPath = mpm.getLogo(info.pageID, info.pageLogoUrl, info.pageLogoVersion, this);
                    if (logoPath != null){
                        Bitmap bm = BitmapFactory.decodeFile(logoPath);
                        mlogoCIV.setImageBitmap(bm);
                    } else {
                        mlogoCIV.setImageResource(R.drawable.channel_icon);
                    }
                }
            }
        }

        public PageInfo getInfo() {
            return minfo;
        }

        public void select() {
            mpageSelectBn.setVisibility(View.GONE);
            mpageSelectedTV.setVisibility(View.VISIBLE);
        }

        public void unselect() {
            mpageSelectBn.setVisibility(View.VISIBLE);
            mpageSelectedTV.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            select();

            // mlistener is set only when the adapter creates a row; recycled rows keep the one
            // they got then.
            mlistener.selectListener(this);
        }

        @Override
        public void onSuccess(String id, String path) {
            // A recycled row may be rebound to another page before its download ends, so results
            // for any other page id are dropped.
            if (id.equals(minfo.pageID)) {
                if (path != null && !path.isEmpty()) {
                    Bitmap bm = BitmapFactory.decodeFile(path);
                    // A file that fails to decode leaves the current image in place.
                    if (bm != null) {
                        mlogoCIV.setImageBitmap(bm);
                    }
                }
            }
        }

        @Override
        public void onException(String id, String reason) {

        }
    }

    /**
     * Group header showing the category name; its indicator stays hidden and expand does nothing,
     * so headers look the same open or closed.
     */
    private class ListViewGroup extends LinearLayout {
        private CategoryPageInfo mcpi;
        private TextView mcpageNameTV;
        private ImageView mcpageIndicatorIV;

        public ListViewGroup(Context context, CategoryPageInfo cpi) {
            super(context);
            mcpi = cpi;

            LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.select_page_listview_group, this);

            mcpageNameTV = (TextView)findViewById(R.id.group_textView);
            mcpageNameTV.setTypeface(mtf);
            mcpageNameTV.setText(mcpi.pageName);
            mcpageIndicatorIV = (ImageView)findViewById(R.id.indicator_imageView);
            mcpageIndicatorIV.setVisibility(View.GONE);
        }

        public void setInfo(CategoryPageInfo cpi) {
            mcpi = cpi;
            mcpageNameTV.setText(mcpi.pageName);
        }

        public void expand(boolean open) {

        }
    }

    /**
     * Groups are the categories in mpageInfos and children are the entries of each category's
     * childPageLists, which must not be null. Ids are plain positions, so child ids repeat across
     * groups; hasStableIds returns false, so the list does not rely on them.
     */
    private class MyAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return mpageInfos.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mpageInfos.get(groupPosition).childPageLists.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mpageInfos.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mpageInfos.get(groupPosition).childPageLists.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ListViewGroup lvg;

            if (convertView == null) {
                lvg = new ListViewGroup(PageSelectActivity.this, mpageInfos.get(groupPosition));
            }
            else {
                // A recycled header was created by this method, so the cast holds; it is rebound
                // to the category now at this position.
                lvg = (ListViewGroup)convertView;
                lvg.setInfo(mpageInfos.get(groupPosition));
            }

            lvg.expand(isExpanded);

            return lvg;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ListViewHolder lvh;

            if (convertView == null) {
                lvh = new ListViewHolder(PageSelectActivity.this, mpageInfos.get(groupPosition).childPageLists.get(childPosition));
                lvh.setListener(mholderListener);
            }
            else {
                lvh = (ListViewHolder) convertView;
                // A recycled row is rebound to the page now at this position and may start a new
                // logo request.
                lvh.setInfo(mpageInfos.get(groupPosition).childPageLists.get(childPosition));
            }

            // The selected look is recomputed from minitPageID on every bind, not from
            // mselectHolder, so the page selected on entry stays marked as rows scroll and
            // recycle.
            if (mpageInfos.get(groupPosition).childPageLists.get(childPosition).pageID.equals(minitPageID)) {
                lvh.select();
            }
            else {
                lvh.unselect();
            }

            return lvh;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
