/*
 * Builds a tabbed face picker: initView makes one tab per face group from the shared
 * FaceMapLoader, and each FaceTab splits its group's faces into GridView pages shown in a
 * ViewPager with a circle indicator. Tapping a tab title shows that tab's page area and hides the
 * others. Tapping a face sends its drawable and string to the onSelectedFaceListener. With
 * isDelete, each page gets one extra trailing cell with a delete icon that calls the listener's
 * delete instead. initView must run once after construction, and a listener must be set before any
 * face is tapped.
 */
package com.obnotix.common_ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnotix.R;
import com.obnotix.common_utils.FaceMapLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class FaceControl extends LinearLayout {
	private FaceMapLoader mloader = null;
	private Context mContext = null;
	private ArrayList<FaceTab> mtabList = null;
	private onSelectedFaceListener mcallBack = null;
	/**
	 * Set by initView and read by every inner adapter and listener, so it must be set before any
	 * tab is built; when true it adds the delete cell to each page.
	 */
	private boolean misDelete = false;

	public FaceControl(Context context) {
		super(context);
		mContext = context;
		initFaceList();
	}

	public FaceControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initFaceList();
	}

	public FaceControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initFaceList();
	}

	public void setOnSelectedFaceListener(onSelectedFaceListener listener){
		mcallBack = listener;
	}
	
	private void initFaceList() {
		mloader = FaceMapLoader.getInstance();
	}

	/**
	 * Groups are built in the order getGroups returns, with the count taken from group(); every
	 * tab starts hidden and then the first one is shown.
	 */
	public void initView(boolean isDelete) {
		misDelete = isDelete;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.face_view, this);

		mtabList = new ArrayList<FaceTab>();
		int faceNum = mloader.group();
		ArrayList<Integer> groupList = mloader.getGroups();

		FrameLayout fl = (FrameLayout) findViewById(R.id.face_tab);
		LinearLayout tl = (LinearLayout) findViewById(R.id.tab_linearLayout);
		TabSelectedListener tsListener = new TabSelectedListener();
		// Each group gets a page area stacked in the face_tab frame and a fixed-width title in the
		// tab strip, so only the selected tab's page area is visible.
		for (int i = 0; i < faceNum; ++i) {
			View ftab = inflater.inflate(R.layout.face_tab, null);
			fl.addView(ftab);
			View ftitle = inflater.inflate(R.layout.face_title, null);
			float width = mContext.getResources().getDimension(
					R.dimen.xbig_view_width);
			LayoutParams lp = new LayoutParams((int) width,
					ViewGroup.LayoutParams.MATCH_PARENT);
			tl.addView(ftitle, lp);
			FaceTab ft = new FaceTab(ftab, ftitle);
			ft.initTab(groupList.get(i), inflater);
			mtabList.add(ft);
			ft.selected(false);
			ft.addOnClickListener(tsListener);
		}
		// With zero groups nothing is selected and the picker stays empty.
		if (mtabList.size() > 0) {
			FaceTab ftab = mtabList.get(0);
			ftab.selected(true);
		}
	}

	public class FaceImageAdapter extends BaseAdapter {
		private Context mc;
		private int mgroup = -1;
		private int mstart = 0;
		private int mend = 0;
		private int size = 0;

		/**
		 * start and end are face indexes in the group, end exclusive; with delete on, end is
		 * pushed one past so there is one more cell for the delete icon. Example: start 23, end 46
		 * gives 24 cells, the last at index 46.
		 */
		public FaceImageAdapter(Context c, int group, int start, int end) {
			mc = c;
			mgroup = group;
			mstart = start;
			if(misDelete){
				mend = end+1;
			}else{
				mend = end;
			}
		}

		public int getCount() {
			return mend - mstart;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cell size is computed once from the first parent passed in and reused for every
			// later cell of this adapter.
			if (size == 0) {
				size = calcSize(parent);
			}
			ImageView iview;
			if (convertView == null) {
				iview = new ImageView(mc);
				iview.setLayoutParams(new GridView.LayoutParams(size, size));
				iview.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				iview = (ImageView) convertView;
				iview.setLayoutParams(new GridView.LayoutParams(size, size));
			}
			// The cell at mend-1 is the delete cell only when delete is on; otherwise every cell
			// shows face mstart+position.
			if(misDelete){
				if(mstart+position == mend-1){
					iview.setImageResource(R.drawable.img_face_delete);
				}else{
					iview.setImageDrawable(mloader.getFace(mgroup, mstart+position));
				}
			}else{
				iview.setImageDrawable(mloader.getFace(mgroup, mstart+position));
			}
			return iview;
		}
	}

	public class GridViewListener implements AdapterView.OnItemClickListener {
		private int mgroup = 0;
		private int mbegin = 0;
		private int mend = 0;
		/**
		 * end is always moved one past here, so mend-1 equals the passed end, the same index
		 * FaceImageAdapter uses for its delete cell; the check only applies when delete is on.
		 */
		public GridViewListener(int group, int begin, int end) {
			mgroup = group;
			mbegin = begin;
			mend = end + 1;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Needs mcallBack set; a tap on the delete cell calls delete, and any other tap maps
			// position back to face index mbegin+position.
			if(misDelete){
				if(mbegin + position == mend-1){
					mcallBack.delete();
				}else{
					onSelectedItem(mgroup, mbegin + position);
				}
			}else{
				onSelectedItem(mgroup, mbegin + position);
			}
		}
	}

	public class TabSelectedListener implements OnClickListener {
		private View selectedView = null;
		/**
		 * A click on the title already recorded here does nothing; otherwise the clicked tab is
		 * shown and every other tab is hidden. The tab initView selects is not recorded, so the
		 * first click always runs the loop.
		 */
		public void onClick(View v) {
			if(v != selectedView){
				for (int i = 0; i < mtabList.size(); i++) {
					if (v == mtabList.get(i).getTitle()) {
						selectedView = v;
						mtabList.get(i).selected(true);
					} else {
						mtabList.get(i).selected(false);
					}
				}
			}
		}
	}

	public class ViewPagerAdapter extends PagerAdapter {
		private ArrayList<GridView> gl;

		public ViewPagerAdapter(ArrayList<GridView> gvList) {
			gl = gvList;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			view.addView(gl.get(position));
			return gl.get(position);
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			view.removeView(gl.get(position));
		}

		@Override
		public int getCount() {
			return gl.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Holds one group's page area and title; initTab fills the pager and must run before the tab
	 * is shown.
	 */
	private class FaceTab {
		private int perPageNum = 0;
		private ViewPager tabVP = null;
		private View viewParent = null;
		private View viewTitle = null;
		private ArrayList<GridView> gvList = null;

		public FaceTab(View v, View title) {
			viewParent = v;
			viewTitle = title;
			tabVP = (ViewPager) v.findViewById(R.id.face_viewPager);
			gvList = new ArrayList<GridView>();
		}

		public void initTab(int group, LayoutInflater inflater) {
			ImageView logoIV = (ImageView) viewTitle
					.findViewById(R.id.logo_imageView);
			Drawable logo = mloader.getLogo(group);
			if (logo != null) {
				logoIV.setImageDrawable(logo);
			}
			// Page layout is sized from the intrinsic width of the group's first face, treated as
			// square, so the group needs at least one face.
			Drawable d = mloader.getFace(group, 0);
			int width = d.getIntrinsicWidth();
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			int tw = wm.getDefaultDisplay().getWidth();
			// Columns fit the display width, capped at 6; rows fit a 400 px budget, capped at 4.
			// Example: 64 px faces on a 480 px display give 7 columns cut to 6 and 6 rows cut to
			// 4, so 24 faces per page, or 23 when one cell is kept for delete.
			int col = tw / width;
			col = col > 6 ? 6 : col;
			int height = width;
			int row = 400/height;
			row = row>4?4:row;
			if(misDelete){
				perPageNum = row*col-1;
			}else{
				perPageNum = row*col;
			}

			// Example: 50 faces at 23 per page give ceil(50/23) = 3 pages covering 0–23, 23–46 and
			// 46–50; the last page ends at the group size instead of a full page.
			int pageNum = (int) Math.ceil(mloader.size(group) * 1.0
					/ perPageNum);
			for (int i = 0; i < pageNum; ++i) {
				GridView gv = (GridView) inflater.inflate(R.layout.grid_view,
						null);
				gv.setNumColumns(col);
				int begin = i * perPageNum;
				int size = 0;
				if (i == pageNum - 1) {
					size = mloader.size(group);
				} else {
					size = begin + perPageNum;
				}
				gv.setAdapter(new FaceImageAdapter(mContext, group, begin, size));
				gv.setOnItemClickListener(new GridViewListener(group, begin,
						size));
				gvList.add(gv);
			}

			tabVP.setAdapter(new ViewPagerAdapter(gvList));
			CirclePageIndicator vpindicator = (CirclePageIndicator) viewParent
					.findViewById(R.id.titles);
			vpindicator.setViewPager(tabVP);
			// The indicator takes the pager and a page-change listener whose callbacks do nothing.
			vpindicator.setOnPageChangeListener(new ViewPagerListener());
		}

		/**
		 * The shown tab gets a solid grey title; a hidden tab gets the framed title background
		 * back.
		 */
		public void selected(boolean show) {
			if (show) {
				viewParent.setVisibility(View.VISIBLE);
				viewTitle.setBackgroundColor(mContext.getResources().getColor(
						R.color.deep_grey_style));
			} else {
				viewParent.setVisibility(View.GONE);
				viewTitle
						.setBackgroundResource(R.drawable.view_right_frame_line);
			}
		}

		public void addOnClickListener(OnClickListener listener) {
			viewTitle.setOnClickListener(listener);
		}

		public View getTitle() {
			return viewTitle;
		}
	}

	public class ViewPagerListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int state) {

		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public void onPageSelected(int position) {

		}
	}
	
	/**
	 * Looks up the item and its drawable at the same group and index, then passes the drawable and
	 * the item's s field to the listener; needs mcallBack set.
	 */
	private void onSelectedItem(int group, int pos){
		FaceMapLoader.FaceItem fi = mloader.getFaceItem(group, pos);
		Drawable d = mloader.getFace(group, pos);
		mcallBack.onSelectedItem(d, fi.s);
	}
	
	/**
	 * Fits 5 rows and 6 columns into the parent and keeps the smaller side so cells stay square.
	 * Example: a 600×400 parent gives 400/5 = 80 and 600/6 = 100, so 80.
	 */
	private int calcSize(ViewGroup parent){
		int height = parent.getHeight();
		int width = parent.getWidth();
		int picH = height/5;
		int picW = width/6;
		return picH>picW?picW:picH;
	}
	
	/**
	 * Receives picked faces and taps on the delete cell.
	 */
	public interface onSelectedFaceListener{
		public void onSelectedItem(Drawable bitmap, String str);
		public void delete();
	}
}
