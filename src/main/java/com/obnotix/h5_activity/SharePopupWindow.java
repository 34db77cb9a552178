/*
 * Shows a transparent list of share targets supplied by a ShareManager, with an icon and a label
 * on each row. Callers set the title, URL and image with setShareInfo. Tapping row N hands these,
 * with an empty description, to the manager's share for index N, and a toast appears if it returns
 * false. Activity results must be passed through handleActivityResult so the manager can finish a
 * share.
 */
package com.obnotix.h5_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.share_module.ShareAppInfo;
import com.obnotix.share_module.ShareManager;
import com.obnotix.share_module.ShareUrlManager;

import java.util.ArrayList;

public class SharePopupWindow extends LinearLayout {
    private Activity mactivity;
    private ListView mshareLV;
    private ArrayList<ShareAppInfo> mappList;
    private ShareAdapter mshareAdapter;
    private ShareManager msManager;
    private String mtitle;
    private String murl;
    private String mimg;
    private Typeface mtf;
    
    /**
     * Uses the given manager, and takes the configured font for the row labels.
     */
    public SharePopupWindow(Context context, ShareManager manager) {
        super(context);
        mactivity = (Activity)context;
        msManager = manager;
        mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
        loadAppList();
        initUI();   
    }

    /**
     * Layout-inflation constructor; it builds its own ShareUrlManager and does not read the
     * configured font.
     */
    public SharePopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mactivity = (Activity)context;
        msManager = new ShareUrlManager(mactivity);
        loadAppList();
        initUI();  
    }

    public SharePopupWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mactivity = (Activity)context;
        msManager = new ShareUrlManager(mactivity);
        loadAppList();
        initUI();   
    }

    public void setShareInfo(String title, String url, String img) {
        mtitle = title;
        murl = url;
        mimg = img;
    }
    
    /**
     * Only redraws the rows from the current list; the list is not fetched from the manager again.
     */
    public void show() {
        mshareAdapter.notifyDataSetChanged();
    }

	/**
	 * Returns what the manager reports, so the caller can tell whether the result was handled
	 * here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return msManager.onActivityResult(requestCode, resultCode, data);
	}
    
    private void initUI() {
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.share_list_popup_window, this);
        setBackgroundColor(Color.TRANSPARENT);

        mshareLV = (ListView)v.findViewById(R.id.share_listView);
        mshareAdapter = new ShareAdapter();
        mshareLV.setAdapter(mshareAdapter);
        mshareLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// Built from the fields at tap time, so setShareInfo must be called first or the
				// values are null.
				ShareManager.ShareParam sp = new ShareManager.ShareParam();
				sp.url = murl;
				sp.img = mimg;
				sp.title = mtitle;
				sp.desc = "";
				if (!msManager.share(position, sp)) {
					Toast.makeText(getContext(), R.string.share_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
    }

    /**
     * Runs before initUI so the adapter already has a list when the ListView asks for its count;
     * the manager's list replaces the empty one.
     */
    private void loadAppList() {
        mappList = new ArrayList<ShareAppInfo>(10);
        mappList = msManager.getShareList();
    }

    /**
     * Row view that inflates its own item layout and keeps direct references to the icon and the
     * label.
     */
    private class ShareAppHolder extends LinearLayout {
        public ImageView mappIV;
        public TextView mappTV;
        
        public ShareAppHolder(Context context) {
            super(context);
            initUI();
        }

        private void initUI() {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(R.layout.share_list_popup_window_item, this);
            // AbsListView params are needed because getView returns this row straight into a
            // ListView.
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
                                                         AbsListView.LayoutParams.WRAP_CONTENT));
            setBackgroundColor(Color.TRANSPARENT);

            mappIV = (ImageView)findViewById(R.id.app_imageView);
            mappTV = (TextView)findViewById(R.id.app_textView);
            mappTV.setTypeface(mtf);
        }

        public void setAppIcon(Drawable icon) {
            mappIV.setImageDrawable(icon);
        }

        public void setAppLabel(String label) {
            mappTV.setText(label);
        }
    }

    /**
     * Rows map one to one onto the manager's list, which keeps the click position equal to the
     * share index.
     */
    private class ShareAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mappList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareAppHolder holder;
            if (convertView == null) {
                holder = new ShareAppHolder(getContext());
            } else {
                // A recycled row is always a ShareAppHolder, because this adapter creates no other
                // view type.
                holder = (ShareAppHolder)convertView;
            }

            ShareAppInfo sai = mappList.get(position);
            holder.setAppIcon(sai.appIcon);
            holder.setAppLabel(sai.appLabel);

            return holder;
        }
    }
}
