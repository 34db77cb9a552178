/*
 * Builds the slide menu as a ListView whose rows are whole menu views kept in mviewList. Login
 * state starts from whether the configured security key is non-empty. showMenu rebuilds the rows
 * only when that state changes. Logged in, the rows are the login view, interests, posts and other
 * settings; logged out, the unlogin view and other settings.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obnotix.R;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_private.UserInterestView;
import com.obnotix.user_private.UserPostView;

import java.util.ArrayList;

public class MainSlideMenu extends LinearLayout{
	private Activity mcontext = null;
	private ConfigureService mcs = null;
	private boolean misLogin = false;
	private ArrayList<CommonViewLL> mviewList = null;
	private ListView mslideList = null;
	private ListViewAdapter mlistAdapter = null;
	private UserLoginMenuView mulmv;
	private UserUnloginMenuView muulmv;
	private UserInterestView muiv;
	private UserPostView mupv;
	private OtherSettingMenuView mosmv;
	public MainSlideMenu(Activity context) {
		super(context);
		mcontext = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.main_slide_menu, this);
		mslideList = (ListView) this.findViewById(R.id.slideMenu_listView);
		muiv = new UserInterestView(mcontext);
		mupv = new UserPostView(mcontext);
		mosmv = new OtherSettingMenuView(mcontext);
		mcs = GlobalConfigure.getInstance().getConfigureService();
		mviewList = new ArrayList<CommonViewLL>();
		String security = mcs.getSecurityKey();
		// An absent or empty key means logged out.
		if(security == null || security.isEmpty()){
			misLogin = false;
		}else{
			misLogin = true;
		}
		mlistAdapter = new ListViewAdapter();
		mslideList.setAdapter(mlistAdapter);
		initMenu();
	}
	
	public void showMenu(boolean isLogin){
		// Nothing happens when the state is unchanged, so the existing rows and their data are
		// kept.
		if(misLogin != isLogin){
			misLogin = isLogin;
			mviewList.clear();
			initMenu();
		}
	}

	public void fresh(){
		// Only the logged-in menu view reloads; when logged out this does nothing.
		if(mulmv != null){
			mulmv.loadData();
		}
	}
	
	public void freshFont(){
		int length = mviewList.size();
		for(int i=0;i<length;++i){
			mviewList.get(i).setFont();
		}
	}
	
	/**
	 * Appends without clearing, so callers clear mviewList first. The other state's menu view is
	 * set to null and rebuilt on the next switch, while the interest, post and settings views are
	 * made once and reused. Example: logged in gives 4 rows, logged out gives 2.
	 */
	private void initMenu(){
		if(misLogin){
			if(mulmv == null){
				mulmv = new UserLoginMenuView(mcontext);
			}
			mviewList.add(mulmv);
			mviewList.add(muiv);
			mviewList.add(mupv);
			muulmv = null;
		}else{
			if(muulmv == null){
				muulmv = new UserUnloginMenuView(mcontext);
			}
			mviewList.add(muulmv);
			mulmv = null;
		}
		mviewList.add(mosmv);
		freshFont();
		mlistAdapter.notifyDataSetChanged();
	}
	
	//adapter
	private class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			
			return mviewList.size();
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
			// Returns the stored view itself and ignores convertView, since each row is a distinct
			// fixed view.
			return mviewList.get(position);
		}
	}
}
