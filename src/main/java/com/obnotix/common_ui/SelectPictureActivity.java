/*
 * Lets the user pick one or several images from the device's media store, browsed by folder, and
 * returns their file paths to the calling activity. A CursorLoader queries all external images
 * newest first, and buildPictureIndex groups cursor row positions by parent directory in
 * mpicIndexMap, which backs the folder ListView and, once a folder is tapped, the thumbnail
 * GridView. Thumbnails are keyed by cursor row position, decoded in batches on a cached thread
 * pool, and held in a byte-sized LruCache whose removed entries fall back into a SoftReference
 * map. The UI thread and the background tasks both move the one shared cursor, so each
 * move-and-read is done under a lock on the cursor itself. Selections live in mselectedThumbs, are
 * mirrored by a horizontal preview strip and a count line, and the OK button returns their paths
 * under SELECTED_REALPIC.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_utils.Utils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectPictureActivity extends UTActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Intent extra keys: SELECT_STYLE chooses MULTI_SELECT_STYLE or SINGLE_SELECT_STYLE (single
	 * when absent), MAX_IMAGE_SELECT caps how many may be picked, and SELECTED_REALPIC names the
	 * result list of file paths.
	 */
	public final static String SELECT_STYLE = "SELECT_STYLE";
	public final static String MAX_IMAGE_SELECT = "MAX_IMAGES";
	public final static String SELECTED_REALPIC = "realpic";
	public final static String SELECTED_THUMB = "thumb";
	
	public final static int MULTI_SELECT_STYLE = 0;
	public final static int SINGLE_SELECT_STYLE = 1;
	
	/**
	 * Id of the single cursor loader started in onCreate.
	 */
	private static final int CURSORLOADER_THUMBS = 0x00;
	
	/**
	 * Cap used when MAX_IMAGE_SELECT is absent; single-select style replaces any cap with 1.
	 */
	private final static int mimageDefaultLimit = 9;
	/**
	 * Batch size for loadPicture: a range of 0 to 20 becomes tasks for 0-6, 6-12, 12-18 and 18-20.
	 */
	private final int mloadCount = 6;
	private int mimageLimit;
	private int mstyle;

	/**
	 * Only the row id and file path are queried; the path column is always looked up by name
	 * before reading.
	 */
	private String[] mprojection = new String[] { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA };
	/**
	 * LruCache budget in bytes, measured per bitmap by sizeOf.
	 */
	private final int mmlCacheSize = 3 * 1024 * 1024;
	
	/**
	 * Key into mpicIndexMap of the folder shown in the grid; null until a folder is tapped, and
	 * the grid reports zero items while it is null.
	 */
	private String mselectedPicFolder = null;

	/**
	 * Second cache level keyed by cursor row position; holds bitmaps pushed out of mmlCache until
	 * the garbage collector clears them.
	 */
	private SparseArray<SoftReference<Bitmap>> msoftCache = null;
	private LruCache<Integer, Bitmap> mmlCache = null;

	/**
	 * Chosen thumbnails keyed by cursor row position; its size drives the count line and OK
	 * button, and its keys are read back to paths in finishSelectedResult.
	 */
	private SparseArray<Bitmap> mselectedThumbs = null;

	// holder of selected thumb
	private PictureHolder mselectedHolder = null;

	/**
	 * Running load tasks keyed by an increasing id so onDestroy can cancel them; each task removes
	 * its own entry in onPostExecute.
	 */
	private SparseArray<LoadBitmapAsyncTask> mtaskList = null;
	private int mtaskIDCount = 0;

	// cursor over all images in the media store
	private Cursor mpicCursor = null;
	// visible item range of the grid view
	private int mbeginItem = 0;
	/**
	 * End of the visible grid range, exclusive; onScroll keeps both bounds current and finished
	 * tasks compare their positions against them.
	 */
	private int mendItem = 12;

	/**
	 * Folder path to the row positions of its images, in newest-first order; insertion order is
	 * kept so that list row n is the n-th entry returned by getIndex.
	 */
	private LinkedHashMap<String, ArrayList<Integer>> mpicIndexMap = null;

	private Button mokBn;
	private FrameLayout mpicFL;
	private ListView mpicLV;
	private LinearLayout mpicGVLL;
	private GridView mpicGV;
	private ImageAdapter madapter;
	private HorizontalScrollView mpicHSV;
	private TextView mselectionCountTV;
	private LinearLayout mpicLL;
	/**
	 * Edge of a grid cell in pixels, a third of the screen width minus 5: a 1080-pixel screen
	 * gives 355. Also the preview height and the decode target.
	 */
	private int mpicWidth;
	
	/**
	 * Load tasks run through executeOnExecutor on this pool, so several batches can decode at
	 * once.
	 */
	private ExecutorService mthreadPool = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init soft reference cache
		msoftCache = new SparseArray<SoftReference<Bitmap>>();
		// init LruCache
		mmlCache = new LruCache<Integer, Bitmap>(mmlCacheSize) {
			// Any bitmap leaving the LruCache, whether evicted or replaced by a put, is kept as a
			// soft reference under the same key so getThumbs can still recover it.
			@Override
			protected void entryRemoved(boolean evicted, Integer key,
					Bitmap oldValue, Bitmap newValue) {
				msoftCache.put(key, new SoftReference<Bitmap>(oldValue));
			}

			@Override
			protected int sizeOf(Integer key, Bitmap value) {
				// getByteCount exists only from API 12; older devices compute the same byte count
				// from row bytes times height.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					return value.getByteCount();
				} else {
					return value.getRowBytes() * value.getHeight();
				}
			}
		};

		mselectedThumbs = new SparseArray<Bitmap>();

		mtaskList = new SparseArray<LoadBitmapAsyncTask>();

		mthreadPool = Executors.newCachedThreadPool();

		mpicIndexMap = new LinkedHashMap<String, ArrayList<Integer>>();

		// The cap is read first and then forced to 1 in single style, so MAX_IMAGE_SELECT has no
		// effect in that mode.
		mimageLimit = getIntent().getIntExtra(MAX_IMAGE_SELECT, mimageDefaultLimit);
		mstyle = getIntent().getIntExtra(SELECT_STYLE, SINGLE_SELECT_STYLE);
		if (mstyle == SINGLE_SELECT_STYLE) {
			mimageLimit = 1;
		}

		setContentView(R.layout.select_picture);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		mpicWidth = width / 3 - 5;

		// Weight 4 is the layout without the preview strip; addPreview drops it to 3 to make room,
		// and removing the last preview restores 4.
		mpicFL = (FrameLayout) findViewById(R.id.picture_view_FrameLayout);
		mpicFL.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 4));
		mpicLV = (ListView) findViewById(R.id.picture_dir_listView);
		mpicLV.setAdapter(new PicListAdapter());
		mpicLV.setOnItemClickListener(new PicListViewClickListener());
		mpicGVLL = (LinearLayout) findViewById(R.id.picture_gridview_LinearLayout);
		mpicGV = (GridView) findViewById(R.id.picture_gridview);
		mpicGV.setColumnWidth(mpicWidth);
		mpicGV.setOnItemClickListener(new PictureSelectionListener());
		mpicGV.setOnScrollListener(new GridViewListener());
		madapter = new ImageAdapter();
		mpicGV.setAdapter(madapter);

		ImageView backIV = (ImageView) findViewById(R.id.back_imageView);
		// Returns from the grid to the folder list; the current selection is kept.
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mpicLV.setVisibility(View.VISIBLE);
				mpicGVLL.setVisibility(View.GONE);
			}
		});
		// The folder list shows first; the grid and the preview strip stay hidden until a folder
		// is tapped or a picture is picked.
		mpicGVLL.setVisibility(View.GONE);

		mpicHSV = (HorizontalScrollView) findViewById(R.id.picutre_horizontalScrollView);
		mpicHSV.setVisibility(View.GONE);
		mselectionCountTV = (TextView) findViewById(R.id.hint_textView);
		mselectionCountTV.setTypeface(mtf);
		mpicLL = (LinearLayout) findViewById(R.id.gallery_linearLayout);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		mpicLL.setLayoutParams(lp);

		/*
		 * Custom actionbar: set here, its content is built in
		 * onCreateOptionsMenu
		 */
		Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);

		// The query runs off the UI thread; its cursor arrives in onLoadFinished.
		getSupportLoaderManager().initLoader(CURSORLOADER_THUMBS, null, this);
	}

	@Override
	protected void onDestroy() {
		// Cancels unfinished decodes; a cancelled AsyncTask does not get onPostExecute, so its
		// mtaskList entry stays.
		int size = mtaskList.size();
		for (int i = 0; i < size; ++i) {
			mtaskList.valueAt(i).cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Newest-first order matters: a row's position in this cursor is the image's key in the
		// caches, the selection and the folder index.
		CursorLoader cl = new CursorLoader(this,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mprojection, null,
				null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The new cursor replaces the shared one and the index is rebuilt before the folder list
		// refreshes, since that list reads mpicIndexMap.
		mpicCursor = cursor;
		if (mpicCursor != null) {
			buildPictureIndex();
			((BaseAdapter) mpicLV.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the custom bar with title, back and OK; mokBn exists only after this runs.
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(false);

		bar.setDisplayShowCustomEnabled(true);
		View customMenu = LayoutInflater.from(this).inflate(
				R.layout.select_picture_menu, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
		bar.setCustomView(customMenu, lp);

		TextView titleTV = (TextView) customMenu
				.findViewById(R.id.title_textView);
		titleTV.setText(R.string.album);
		titleTV.setTypeface(mtf);

		ImageView backIV = (ImageView) customMenu
				.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bar's back button cancels the whole pick with RESULT_CANCELED and no data.
				nullSelectedResult();
			}
		});

		mokBn = (Button) customMenu.findViewById(R.id.ok_button);
		mokBn.setEnabled(false);
        mokBn.setTypeface(mtf);
		mokBn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelectedResult();
			}
		});

		// freshStatus writes to mokBn, so the first call can only happen here after the button is
		// found.
		freshStatus();

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns the directory part of a path without the trailing separator, or null if there is
	 * none: "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
	 */
	private String getFilePath(String file) {
		String path = null;
		int position = file.lastIndexOf(File.separatorChar);
		if (position != -1) {
			path = file.substring(0, position);
		}
		return path;
	}
	
	/**
	 * Removes the prefix only when the path starts with it: "/storage/emulated/0/DCIM" with
	 * "/storage/emulated/0/" gives "DCIM"; other paths come back unchanged.
	 */
	private String filterPathPrefix(String path, String filter) {
		String result = path;
		if (path.startsWith(filter)) {
			result = path.substring(filter.length());
		}
		return result;
	}

	/**
	 * Walks every row once; position counts every row, even those skipped for a missing column or
	 * a path without a separator, so stored values stay equal to cursor row positions. Rows
	 * a/1.jpg, b/2.jpg, a/3.jpg give {a: [0, 2], b: [1]}.
	 */
	private void buildPictureIndex() {
		mpicIndexMap.clear();
		// An empty cursor leaves the map empty and the folder list blank.
		if (mpicCursor.moveToFirst()) {
			int position = 0;
			while (!mpicCursor.isAfterLast()) {
				int index = mpicCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index != -1) {
					String picFile = mpicCursor.getString(index);
					String picPath = getFilePath(picFile);
					if (picPath != null) {
						ArrayList<Integer> pathList = mpicIndexMap.get(picPath);
						if (pathList == null) {
							pathList = new ArrayList<Integer>();
							pathList.add(position);
							mpicIndexMap.put(picPath, pathList);
						} else {
							pathList.add(position);
						}

					}
				}
				mpicCursor.moveToNext();
				++position;
			}
		}
	}

	private void finishSelectedResult() {
		ArrayList<String> picList = new ArrayList<String>();

		int size = mselectedThumbs.size();
		for (int i = 0; i < size; ++i) {
			// Locked because load tasks may be moving the cursor; rows that can no longer be
			// reached are dropped. SparseArray keys are ascending, so paths come out in cursor
			// order, newest first.
			synchronized (mpicCursor) {
				if (mpicCursor.moveToPosition(mselectedThumbs.keyAt(i))) {
					int index = mpicCursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					if (index != -1) {
						String realPath = mpicCursor.getString(index);
						picList.add(realPath);
					}
				}
			}
		}

		// The launching intent is returned as the result, so its original extras travel back with
		// the path list.
		Intent intent = getIntent();
		intent.putStringArrayListExtra(SELECTED_REALPIC, picList);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Two-level lookup: a hit in the LruCache returns directly; a live soft entry is moved back
	 * into the LruCache; a cleared one is deleted. Null means not decoded yet, and each such miss
	 * also prunes the soft cache.
	 */
	private Bitmap getThumbs(int position) {
		Bitmap b = mmlCache.get(position);
		if (b == null) {
			SoftReference<Bitmap> sb = msoftCache.get(position);
			if (sb != null) {
				b = sb.get();
				if (b != null) {
					mmlCache.put(position, b);
					msoftCache.delete(position);
					return b;
				} else {
					msoftCache.delete(position);
				}
			}
			clearSoftCache();
			return null;
		}

		return b;
	}

	/**
	 * Null bitmaps are ignored. After the put, any soft entry for the key is removed, including
	 * one created by entryRemoved when this put replaced an older bitmap.
	 */
	private void setThumbs(int index, Bitmap bm) {
		if (bm != null) {
			mmlCache.put(index, bm);
			SoftReference<Bitmap> sb = msoftCache.get(index);
			if (sb != null) {
				msoftCache.delete(index);
			}
		}
	}

	private void clearSoftCache() {
		// Prunes only once more than 100 entries exist; keys are gathered first because deleting
		// while walking by index would shift the entries still to be visited.
		if (msoftCache.size() > 100) {
			ArrayList<Integer> dlist = new ArrayList<Integer>();
			for (int i = 0; i < msoftCache.size(); ++i) {
				if (msoftCache.valueAt(i) == null) {
					dlist.add(msoftCache.keyAt(i));
				}
			}
			for (int i = 0; i < dlist.size(); ++i) {
				msoftCache.delete(dlist.get(i));
			}
		}
	}

	private void deleteTask(int taskID) {
		mtaskList.delete(taskID);
	}

	private void nullSelectedResult() {
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	/**
	 * Reads the bitmap from mselectedThumbs, so the caller must put the position there first, as
	 * both callers do.
	 */
	private void addPreview(int position) {
		mpicFL.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 3));
		mpicHSV.setVisibility(View.VISIBLE);
		SelectedPictureHolder holder = new SelectedPictureHolder(this);
		holder.setPicture(position);
		mpicLL.addView(holder);
	}

	/**
	 * Removes the first preview showing this row, then hides the strip and restores the grid's
	 * weight once none remain.
	 */
	private void deletePreview(int position) {
		// find the deleted one
		int size = mpicLL.getChildCount();
		for (int i = 0; i < size; ++i) {
			SelectedPictureHolder holder = (SelectedPictureHolder) mpicLL
					.getChildAt(i);
			if (holder.getPosition() == position) {
				mpicLL.removeViewAt(i);
				break;
			}
		}

		if (mpicLL.getChildCount() == 0) {
			mpicFL.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 4));

			mpicHSV.setVisibility(View.GONE);
			madapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called from a preview's delete icon; the adapter refresh clears the grid tick, since getView
	 * reads mselectedThumbs.
	 */
	private void deleteSelected(int position) {
		mselectedThumbs.delete(position);
		freshStatus();
		madapter.notifyDataSetChanged();
	}

	/**
	 * Toggles one row. An unselected row is added only while under the cap and only if its
	 * thumbnail is already cached; a tap on a picture still loading does nothing.
	 */
	private void multiSelected(PictureHolder holder, int position) {
		if (mselectedThumbs.get(position) == null) {
			// With a cap of 9 and 9 chosen, the toast shows the max_pictures text followed by 9.
			if (mselectedThumbs.size() >= mimageLimit) {
				String tips = getResources().getString(R.string.max_pictures) + mimageLimit;
				Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
				return;
			}
			Bitmap bm = getThumbs(position);
			if (bm == null) {
				return;
			}
			mselectedThumbs.put(position, bm);

			holder.selected();

			addPreview(position);

		} else {
			mselectedThumbs.delete(position);
			holder.unselected();

			deletePreview(position);
		}
		freshStatus();
	}

	/**
	 * Keeps at most one selection: taps on an undecoded or already chosen picture are ignored, and
	 * any earlier pick and its preview are replaced.
	 */
	private void singleSelected(PictureHolder holder, int position) {
		Bitmap bm = getThumbs(position);
		if (bm == null || mselectedThumbs.get(position) != null) {
			return;
		}
		if (mselectedThumbs.size() > 0) {
			int oldPosition = mselectedThumbs.keyAt(0);
			deletePreview(oldPosition);
			mselectedThumbs.delete(oldPosition);
		}
		mselectedThumbs.put(position, bm);
		addPreview(position);
		freshStatus();
		// A full refresh rather than holder.selected, because the previously chosen cell must lose
		// its tick as well.
		madapter.notifyDataSetChanged();
	}

	/**
	 * With 2 of 9 chosen the text reads prefix, 2, connection, 7, suffix; OK is enabled only while
	 * something is selected.
	 */
	private void freshStatus() {
		int selectedNum = mselectedThumbs.size();
		String sc = getResources().getString(R.string.select_picture_hint_prefix);
		sc += selectedNum;
		sc += getResources().getString(R.string.select_picture_hint_connection);
		sc += (mimageLimit - selectedNum);
		sc += getResources().getString(R.string.select_picture_hint_suffix);
		mselectionCountTV.setText(sc);
		if (selectedNum > 0) {
			mokBn.setEnabled(true);
		} else {
			mokBn.setEnabled(false);
		}
	}

	/**
	 * Splits the folder-list range [begin, end) into chunks of mloadCount and starts one task per
	 * chunk that has uncached images. Each task gets the grid positions and the matching row
	 * positions, plus the folder at launch time. Begin 3, end 15 gives chunks 3-9 and 9-15; the
	 * do-while runs once even when the range is empty.
	 */
	private void loadPicture(ArrayList<Integer> pics, int begin, int end) {
		int loadBegin = begin;
		String folder = mselectedPicFolder;
		int loadEnd;
		do {
			loadEnd = loadBegin + mloadCount;
			if (loadEnd > end) {
				loadEnd = end;
			}

			ArrayList<Integer> loadPicIndexList = new ArrayList<Integer>();
			ArrayList<Integer> loadPicPositionList = new ArrayList<Integer>();
			for (int i = loadBegin; i < loadEnd; ++i) {
				int picIndex = pics.get(i);

				Bitmap b = getThumbs(picIndex);
				if (b == null) {
					loadPicIndexList.add(picIndex);
					loadPicPositionList.add(i);
				}
			}

			if (loadPicIndexList.size() != 0) {
				LoadBitmapAsyncTask task = new LoadBitmapAsyncTask(
						mtaskIDCount);
				mtaskList.put(mtaskIDCount, task);
				++mtaskIDCount;
				
				task.executeOnExecutor(mthreadPool, folder, loadPicPositionList, loadPicIndexList);
			}
			loadBegin += mloadCount;
		} while (loadEnd < end);
	}

	/**
	 * index of mpicIndexMap
	 * */
	private Map.Entry<String, ArrayList<Integer>> getIndex(int position) {
		Iterator<Map.Entry<String, ArrayList<Integer>>> it = mpicIndexMap.entrySet().iterator();
		Map.Entry<String, ArrayList<Integer>> indexItem = null;
		int i = 0;
		while(it.hasNext()) {
			Map.Entry<String, ArrayList<Integer>> pindexItem = it.next();
			if (i == position) {
				indexItem = pindexItem;
				break;
			}
			++i;
		}
		
		return indexItem;
	}

	/**
	 * Thumbnails are requested only when scrolling stops, for the range recorded by onScroll;
	 * while moving, cells show the placeholder or cached bitmaps.
	 */
	private class GridViewListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				if (mselectedPicFolder != null) {
					ArrayList<Integer> cindexsGV = mpicIndexMap
							.get(mselectedPicFolder);
					if (cindexsGV != null) {
						loadPicture(cindexsGV, mbeginItem, mendItem);
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Records the visible range for the idle load and for the refresh test in
			// onPostExecute.
			mbeginItem = firstVisibleItem;
			mendItem = firstVisibleItem + visibleItemCount;
		}
	}

	/**
	 * One tile in the preview strip, sized mpicWidth plus 10dp wide by mpicWidth high, with a
	 * delete icon.
	 */
	private class SelectedPictureHolder extends FrameLayout {

		private ImageView mpicIV;
		private ImageView mdeleteIV;
		private int mposition;
		private Context mcontext;

		public SelectedPictureHolder(Context context) {
			super(context);
			mcontext = context;
			initUI();
		}

		public SelectedPictureHolder(Context context, AttributeSet attrs) {
			super(context, attrs);
			mcontext = context;
			initUI();
		}

		public SelectedPictureHolder(Context context, AttributeSet attrs,
				int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			mcontext = context;
			initUI();
		}

		private void initUI() {
			LayoutInflater mInflater = (LayoutInflater) mcontext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mInflater.inflate(R.layout.picture_holder, this);

			int px = Utils.dp2px(SelectPictureActivity.this, 10);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					mpicWidth + px, mpicWidth);
			setLayoutParams(lp);

			mpicIV = (ImageView) findViewById(R.id.pic_imageView);
			mdeleteIV = (ImageView) findViewById(R.id.delete_imageView);
			// Updates the selection first, then removes this tile directly instead of going
			// through deletePreview, and collapses the strip if it was the last one.
			mdeleteIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSelected(mposition);
					mpicLL.removeView(SelectedPictureHolder.this);

					if (mpicLL.getChildCount() == 0) {
						mpicFL.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 0, 4));
						mpicHSV.setVisibility(View.GONE);
					}
				}
			});
		}

		@SuppressWarnings("deprecation")
		public void setPicture(int position) {
			// The image comes from mselectedThumbs, so the row must already be selected.
			mposition = position;
			Bitmap bm = mselectedThumbs.get(position);
			mpicIV.setImageBitmap(bm);
		}

		public int getPosition() {
			return mposition;
		}
	}
	
	/**
	 * Maps the grid position through the shown folder's list to a cursor row before selecting; the
	 * cast holds because ImageAdapter only ever returns PictureHolder views.
	 */
	class PictureSelectionListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			PictureHolder holder = (PictureHolder) view;
			
			if (mselectedPicFolder != null) {
				ArrayList<Integer> indexsGV = mpicIndexMap
						.get(mselectedPicFolder);
				if (indexsGV != null) {
					if (mstyle == MULTI_SELECT_STYLE) {
						multiSelected(holder, indexsGV.get(position));
					} else {
						singleSelected(holder, indexsGV.get(position));
					}
				}
			}
		}
	}

	/**
	 * Grid cell: the thumbnail is drawn as the background of picLayout, with a tick image kept
	 * invisible until selected.
	 */
	private class PictureHolder extends LinearLayout {
		private RelativeLayout mpicLayout;
		private ImageView mselectedIV;

		@SuppressWarnings("deprecation")
		public PictureHolder(Context context, AttributeSet attrs) {
			super(context, attrs);
			initUI();
		}

		public PictureHolder(Context context) {
			super(context);
			initUI();
		}

		private void initUI() {
			LayoutInflater mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mInflater.inflate(R.layout.select_picture_holder, this);

			mpicLayout = (RelativeLayout) findViewById(R.id.picLayout);
			mselectedIV = (ImageView) findViewById(R.id.selected_ImageView);
			mselectedIV.setVisibility(View.INVISIBLE);
		}

		@SuppressWarnings("deprecation")
		public void setPicture(Bitmap b) {
			// A null bitmap shows the placeholder drawable, e.g. while a thumbnail is still
			// loading.
			if (b != null) {
				mpicLayout.setBackgroundDrawable(new BitmapDrawable(b));
			} else {
				mpicLayout.setBackgroundResource(R.drawable.img_unload_picture);
			}
		}

		public void selected() {
			mselectedIV.setVisibility(View.VISIBLE);
		}

		public void unselected() {
			mselectedIV.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * getCount refreshes cindexsGV from the shown folder, so getView uses the list fetched by the
	 * most recent getCount.
	 */
	class ImageAdapter extends BaseAdapter {

		private ArrayList<Integer> cindexsGV = null;

		@Override
		public int getCount() {
			int count = 0;
			if (mselectedPicFolder == null) {
				return count;
			}
			cindexsGV = mpicIndexMap.get(mselectedPicFolder);

			if (cindexsGV != null) {
				count = cindexsGV.size();
			}
			return count;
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
			PictureHolder holder = null;
			if (convertView == null) {
				holder = new PictureHolder(SelectPictureActivity.this);
				holder.setLayoutParams(new AbsListView.LayoutParams(
						mpicWidth, mpicWidth));
				holder.setPadding(2, 2, 2, 2);
			} else {
				holder = (PictureHolder) convertView;
			}

			if (cindexsGV != null) {
				// Reads the caches only and never decodes here; a miss shows the placeholder until
				// a load task caches the bitmap and refreshes the adapter.
				Bitmap bm = getThumbs(cindexsGV.get(position));
				holder.setPicture(bm);

				if (mselectedThumbs.get(cindexsGV.get(position)) != null) {
					holder.selected();
				} else {
					holder.unselected();
				}
			}
			return holder;
		}
	}

	/**
	 * Decodes one batch on the pool. Parameters are, in order, the folder, the grid positions and
	 * the cursor row positions, as passed by loadPicture. Images whose path cannot be read or
	 * whose decode returns null are left out of the result.
	 */
	private class LoadBitmapAsyncTask extends
			AsyncTask<Object, Void, ArrayList<LoadPicInfo>> {
		private String cfolder;
		private int ctaskID;

		public LoadBitmapAsyncTask(int taskID) {
			ctaskID = taskID;
		}

		@Override
		protected ArrayList<LoadPicInfo> doInBackground(Object... params) {
			// Kept in a field because onPostExecute compares it with the folder shown at that
			// point.
			cfolder = (String) params[0];
			@SuppressWarnings("unchecked")
			ArrayList<Integer> picPosition = (ArrayList<Integer>) params[1];
			@SuppressWarnings("unchecked")
			ArrayList<Integer> picIndexs = (ArrayList<Integer>) params[2];
			ArrayList<LoadPicInfo> result = new ArrayList<LoadPicInfo>();

			for (int i = 0; i < picIndexs.size(); ++i) {

				// 游标被多个线程共用, 移动和读取要一起完成
				String realPath = null;
				synchronized (mpicCursor) {
					if (mpicCursor.moveToPosition(picIndexs.get(i))) {
						int index = mpicCursor
								.getColumnIndex(MediaStore.Images.Media.DATA);
						if (index != -1) {
							realPath = mpicCursor.getString(index);
						}
					}
				}
				// Decoding happens outside the lock, so other tasks and the UI thread can use the
				// cursor meanwhile.
				if (realPath != null) {
					Bitmap bm = Utils.compressPicture(realPath,
							mpicWidth, mpicWidth);
					if (bm != null) {
						LoadPicInfo lpi = new LoadPicInfo();
						lpi.index = picIndexs.get(i);
						lpi.position = picPosition.get(i);
						lpi.bm = bm;
						result.add(lpi);
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<LoadPicInfo> BmList) {
			// Every decoded bitmap is cached, but the grid refreshes only if some result's
			// position lies in the visible range: with 0-12 visible, a result at position 14 is
			// cached without a refresh.
			int size = BmList.size();

			boolean fresh = false;
			for (int i = 0; i < size; ++i) {
				LoadPicInfo lpi = BmList.get(i);
				int position = lpi.position;
				if (position >= mbeginItem && position < mendItem) {
					fresh = true;
				}

				setThumbs(lpi.index, lpi.bm);
			}

			if (fresh) {
				if (cfolder == mselectedPicFolder) {
					madapter.notifyDataSetChanged();
				}
			}

			// The finished task removes itself so onDestroy will not try to cancel it.
			deleteTask(ctaskID);
		}
	}

	/**
	 * Result of one decode: index is the cursor row used as cache key, position is the grid
	 * position used for the visibility test.
	 */
	private class LoadPicInfo {
		public int index;
		public int position;
		public Bitmap bm;
	}
	
	/**
	 * View holder kept in the row's tag so a recycled row skips the findViewById calls.
	 */
	class PicListItem {
		public ImageView thumbIV;
		public TextView pathTV;
		public TextView picnumTV;
	}
	
	/**
	 * One row per folder, in mpicIndexMap order.
	 */
	class PicListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int size = mpicIndexMap.size();
			return size;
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
			View v = null;
			if (convertView == null) {
				v = LayoutInflater.from(SelectPictureActivity.this).inflate(R.layout.picture_list_item, null);
				PicListItem item = new PicListItem();
				item.thumbIV = (ImageView) v.findViewById(R.id.thumb_imageView);
				item.pathTV = (TextView) v.findViewById(R.id.dir_textView);
				item.picnumTV = (TextView) v.findViewById(R.id.picnum_textView);
				v.setTag(item);
			}
			else {
				v = convertView;
			}
			
			PicListItem item = (PicListItem) v.getTag();
			Map.Entry<String, ArrayList<Integer>> indexItem = getIndex(position);
			if (indexItem != null) {
				ArrayList<Integer> index = indexItem.getValue();
				if (index.size() > 0) {
					// The cover is the folder's first row, its newest image. On a cache miss it is
					// decoded right here on the UI thread under the cursor lock and then cached.
					Bitmap bm = getThumbs(index.get(0));
					if (bm == null) {
						synchronized (mpicCursor) {
							if (mpicCursor.moveToPosition(index.get(0))) {
								int cindex = mpicCursor
										.getColumnIndex(MediaStore.Images.Media.DATA);
								if (cindex != -1) {
									String realPath = mpicCursor.getString(cindex);
									bm = Utils.compressPicture(realPath, mpicWidth, mpicWidth);
								}
							}
						}
					}
					if (bm != null) {
						item.thumbIV.setImageBitmap(bm);
						setThumbs(index.get(0), bm);
					} else {
						item.thumbIV.setImageResource(R.drawable.img_unload_picture);
					}
				}
				
				 // Shows the folder path relative to the external storage root, with the image
				 // count in parentheses.
				 item.pathTV.setText(filterPathPrefix(indexItem.getKey(),
						 Environment.getExternalStorageDirectory().getPath() + File.separatorChar));
				 item.picnumTV.setText("(" + index.size() + ")");
			}

			return v;
		}
		
	}
	
	/**
	 * Opening a folder switches to the grid and loads up to the first 20 thumbnails at once,
	 * because loading otherwise waits for a scroll to stop.
	 */
	class PicListViewClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Map.Entry<String, ArrayList<Integer>> indexItem = getIndex(position);
			if (indexItem != null) {
			    // Set before the refresh because the grid adapter's getCount reads it.
			    mselectedPicFolder = indexItem.getKey();

			    mpicGVLL.setVisibility(View.VISIBLE);
			    mpicLV.setVisibility(View.GONE);

			    ArrayList<Integer> indexsGV = indexItem.getValue();
			    if (indexsGV.size() > 20) {
			    loadPicture(indexsGV, 0, 20);
			    } else {
			    loadPicture(indexsGV, 0, indexsGV.size());
			    }

			    madapter.notifyDataSetChanged();
			}
		}
	}
}
