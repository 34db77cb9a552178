/*
 * Shows a horizontal strip of picture thumbnails chosen for a post, followed by an empty
 * placeholder tile that opens SelectPictureActivity for more. The mselectedPics list mirrors the
 * child views of mpicLL one for one, and while the strip is below the maximum its last entry is
 * the shared placeholder whose id is NULL_ID. A single picture can be added through setPicture,
 * which compresses it on the calling thread. A picker result passed to selectResult is compressed
 * in LoadBitmapAsyncTask, and the strip is then rebuilt. Tiles report taps back through
 * StatusChangeListener, and the control reports empty (true) or non-empty (false) through
 * stateChange.
 */
package com.obnotix.user_post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.HintWaittingDialog;
import com.obnotix.common_ui.SelectPictureActivity;
import com.obnotix.common_utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class PictureControl extends LinearLayout implements StatusChangeListener {
    public static final int SELECTED_PIC_RESULT = 99;
    /**
     * Static counter shared by every PictureControl; each added picture takes the next value as
     * its id, and ids are never reused.
     */
    private static int sIDCount = 0;
    private final int DEFAULT_MAX = 9;
    private final int NULL_ID = -1;
    /**
     * Target width and height passed to Utils.compressPicture for every thumbnail.
     */
    private final int PICTURE_SIZE = 384;
    private int mmaxCount = DEFAULT_MAX;

    private int mholderWidth;
    private int mholderHeight;
    private LinearLayout mpicLL;
    private PictureHolder mnullHolder;
    private Activity mcontext;
    /**
     * The one placeholder entry; it is removed and re-added rather than recreated, so it is the
     * only entry with id NULL_ID.
     */
    private SelectedPicture mnullPicture;
    private ArrayList<SelectedPicture> mselectedPics;
    private PictureControlListener mlistener;
    private HintWaittingDialog mpd;
    private LoadBitmapAsyncTask mloadTask;

    public PictureControl(Context context) {
        super(context);
        // The context must be an Activity or this cast throws; it runs before init because init
        // builds the dialog from mcontext and the tiles need mholderWidth.
        setParentActivity((Activity) context);
        init();
    }

    public PictureControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setParentActivity((Activity) context);
        init();
    }

    public PictureControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setParentActivity((Activity) context);
        init();
    }

    public void setStateChangeListener(PictureControlListener listener) {
        mlistener = listener;
    }

    /**
     * Negative sizes are ignored; zero is accepted.
     */
    public void setMaxCount(int size) {
        if (size >= 0) {
            mmaxCount = size;
        }
    }

    /**
     * Resets both the list and the views to the placeholder alone, then reports the empty state.
     */
    public void clear() {
        mselectedPics.clear();
        mselectedPics.add(mnullPicture);
        mpicLL.removeAllViews();
        mpicLL.addView(mnullHolder);

        if(mlistener != null) {
            mlistener.stateChange(true);
        }
    }

    public void setParentActivity(Activity context) {
        mcontext = context;
        Display display = mcontext.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // Three tiles per screen width minus a margin, for example a width of 1080 gives 350.
        // Tiles created later read this value, so it is computed once here.
        mholderWidth = width / 3 - 10;
        mholderHeight = mholderWidth;
    }

    /**
     * The placeholder has no path, so its entry is dropped when it is last. For example, [a, b,
     * placeholder] gives [a.real, b.real], and a full list keeps all its paths.
     */
    public ArrayList<String> getSelectedPictures() {
        ArrayList<String> result = new ArrayList<String>();
        int size = mselectedPics.size();
        for (int i = 0; i < size; i++) {
            result.add(mselectedPics.get(i).real);
        }
        if (mselectedPics.get(size - 1).id == NULL_ID) {
            result.remove(size - 1);
        }

        return result;
    }

    public void selectResult(Intent intent, int resultCode) {
        // Only a successful result with a non-empty "realpic" list starts loading; the dialog
        // stays up until onPostExecute dismisses it.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> picList = intent.getStringArrayListExtra("realpic");
            if (picList != null && picList.size() > 0) {
                mpd.setMessage(getResources().getString(R.string.waiting));
                if (!mpd.isShowing()) {
                    mpd.show();
                }
                mloadTask = new LoadBitmapAsyncTask();
                mloadTask.execute(picList);
            }
        }
    }

    /**
     * Any exception here is swallowed, so a failing compressPicture or view call leaves the strip
     * unchanged or partly updated.
     */
    public void setPicture(String path) {
        try {
            int picCount = getPictureCount();
            if (picCount >= mmaxCount) {   //图片达到最大数量
                Toast.makeText(mcontext, R.string.picture_max_hint, Toast.LENGTH_SHORT).show();
            } else {
                File file = new File(path);
                if (!file.exists()) {
                    Toast.makeText(mcontext, R.string.camera_file_error, Toast.LENGTH_SHORT).show();
                } else {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    // Pictures are aligned vertically once any exist; cancelImage switches back to
                    // CENTER when only the placeholder is left.
                    mpicLL.setLayoutParams(lp);

                    SelectedPicture sp = new SelectedPicture();
                    Bitmap bm = Utils.compressPicture(path, PICTURE_SIZE, PICTURE_SIZE);
                    sp.id = sIDCount++;
                    sp.thumb = bm;
                    sp.real = path;

                    PictureHolder holder = new PictureHolder(getContext());
                    holder.setPicture(sp);
                    holder.setStatusChangeListener(this);

                    // For example, with a maximum of 9 and 8 pictures, the placeholder is removed
                    // and the new picture appended, so nine tiles are shown and no add tile.
                    if (picCount == mmaxCount - 1) {  //正好达到最大值，去掉最后一个空holder;
                        mselectedPics.remove(mselectedPics.size() - 1);
                        mpicLL.removeView(mnullHolder);
                        mselectedPics.add(sp);
                        mpicLL.addView(holder);
                    } else {
                        // The view is inserted at the placeholder's index before the list grows,
                        // so the view and the list entry land at the same position.
                        mpicLL.addView(holder, mselectedPics.size() - 1);     //最后一个是空holder;
                        mselectedPics.add(mselectedPics.size() - 1, sp);
                    }

                    if (mlistener != null) {
                        mlistener.stateChange(false);
                    }
                }

            }
        } catch (Exception e) {

        }
    }

    public boolean isFull() {
        return getPictureCount() >= mmaxCount;
    }

    /**
     * Counts real pictures only. For example, [a, b, placeholder] gives 2, and nine pictures with
     * no placeholder gives 9.
     */
    private int getPictureCount() {
        int size = mselectedPics.size();
        if (mselectedPics.get(size - 1).id == NULL_ID) {
            --size;
        }
        return size;
    }


    private void init() {
        mselectedPics = new ArrayList<SelectedPicture>();
        mnullPicture = new SelectedPicture();
        mnullPicture.id = NULL_ID;
        mselectedPics.add(mnullPicture);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.picture_view, this);
        mpicLL = (LinearLayout) findViewById(R.id.gallery_linearLayout);
        mnullHolder = new PictureHolder(getContext());
        mnullHolder.setStatusChangeListener(this);
        mnullHolder.setNull();
        mpicLL.addView(mnullHolder);

        mpd = new HintWaittingDialog(mcontext);
    }


    /**
     * Removes the first entry with the matching id and the tile view that was passed in. If the
     * list had been full, it then restores the placeholder at the end. An out-of-range index, for
     * example from an empty list, is silently ignored.
     */
    @Override
    public void cancelImage(int id, View v) {
        try {
            int size = mselectedPics.size();
            for (int i = 0; i < size; i++) {
                if (mselectedPics.get(i).id == id) {
                    mselectedPics.remove(i);
                    mpicLL.removeView(v);
                    break;
                }
            }

            size = mselectedPics.size();
            // 末尾没有空holder时补回一个
            if (mselectedPics.get(size - 1).id != NULL_ID) {
                mselectedPics.add(mnullPicture);
                mpicLL.addView(mnullHolder);
            }
            // A size of 1 here means only the placeholder remains, so the strip is centred again
            // and the listener is told it is empty.
            if (mselectedPics.size() == 1) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                mpicLL.setLayoutParams(lp);
            }

            if (mselectedPics.size() == 1 && mlistener != null) {
                mlistener.stateChange(true);
            }
        } catch (IndexOutOfBoundsException e) {

        }
    }

    @Override
    public void setImage() {
        // The list size includes the placeholder, so one is added back. For example, with a
        // maximum of 9 and 3 pictures the list holds 4 entries, and 9 - 4 + 1 = 6 may still be
        // picked.
        int size = mmaxCount - mselectedPics.size();    //计算可以选择的图片的数量
        Intent intent = new Intent(mcontext, SelectPictureActivity.class);
        intent.putExtra("MAX_IMAGES", size + 1);
        intent.putExtra("SELECT_STYLE", SelectPictureActivity.MULTI_SELECT_STYLE);
        mcontext.startActivityForResult(intent, SELECTED_PIC_RESULT);
    }

    /**
     * id is NULL_ID only for the placeholder, thumb is the compressed bitmap, and real is the
     * source file path.
     */
    public static class SelectedPicture {
        public int id;
        public Bitmap thumb;
        public String real;
    }

    /**
     * A square tile with a picture and a delete button. While invalid it shows the placeholder
     * image, hides delete, and asks the listener to open the picker when tapped.
     */
    private class PictureHolder extends FrameLayout {
        private int mID;
        private ImageView mpicIV;
        private ImageView mdeleteIV;
        private boolean misValid = true;      //holder是否有图片
        private StatusChangeListener mlistener = null;
        private Context mcontext;

        public PictureHolder(Context context) {
            super(context);
            mcontext = context;
            initUI();
        }

        public PictureHolder(Context context, AttributeSet attrs) {
            super(context, attrs);
            mcontext = context;
            initUI();
        }

        public PictureHolder(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            mcontext = context;
            initUI();
        }

        public int getID() {
            return mID;
        }

        private void initUI() {
            ((LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.picture_holder, this);
            // Both sides use mholderWidth, and LinearLayout params are used because the tile is
            // added to mpicLL.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mholderWidth, mholderWidth);
            setLayoutParams(lp);
            mpicIV = (ImageView) findViewById(R.id.pic_imageView);
            mpicIV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!misValid) {           //holder是需要加图片的，
                        mlistener.setImage();
                    }
                }
            });
            mdeleteIV = (ImageView) findViewById(R.id.delete_imageView);
            mdeleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tile passes itself so cancelImage removes this exact view alongside the
                    // list entry with the same id.
                    mlistener.cancelImage(mID, PictureHolder.this);
                }
            });
            // Every tile starts as a placeholder until setPicture is called.
            setNull();
        }

        public void setStatusChangeListener(StatusChangeListener listener) {
            mlistener = listener;
        }

        public boolean isValid() {
            return misValid;
        }

        public void setPicture(SelectedPicture sp) {
            mID = sp.id;
            setPicture(sp.thumb);
        }

        /**
         * A null bitmap still counts as a valid picture; it shows the error image and keeps delete
         * visible.
         */
        public void setPicture(Bitmap bm) {
            if(bm != null) {
                mpicIV.setImageBitmap(bm);
            } else {
                mpicIV.setImageResource(R.drawable.img_wrong);
            }
            mdeleteIV.setVisibility(ImageView.VISIBLE);
            misValid = true;
        }

        public void setNull() {
            mpicIV.setImageResource(R.drawable.img_view_null);
            mdeleteIV.setVisibility(ImageView.INVISIBLE);
            misValid = false;
        }
    }

    /**
     * Compresses the picked paths off the UI thread. Paths whose compression returns null are
     * dropped, and ids are left for onPostExecute.
     */
    private class LoadBitmapAsyncTask extends AsyncTask<ArrayList<String>, Void, ArrayList<SelectedPicture>> {

        @Override
        protected ArrayList<SelectedPicture> doInBackground(ArrayList<String>... params) {
            ArrayList<String> picList = params[0];
            int size = picList.size();
            ArrayList<SelectedPicture> spList = new ArrayList<SelectedPicture>(size);
            for (int i = 0; i < size; i++) {
                SelectedPicture sp = new SelectedPicture();
                Bitmap bm = Utils.compressPicture(picList.get(i), PICTURE_SIZE, PICTURE_SIZE);
                if(bm != null) {
                    sp.thumb = bm;
                    sp.real = picList.get(i);
                    spList.add(sp);
                }
            }
            return spList;
        }

        @Override
        protected void onPostExecute(ArrayList<SelectedPicture> spList) {
            // New pictures go before the trailing placeholder in order. For example, [a,
            // placeholder] plus x and y gives [a, x, y, placeholder].
            int insertIndex = mselectedPics.size() - 1;
            int size = spList.size();
            for (int i = 0; i < size; i++) {
                SelectedPicture sp = spList.get(i);
                sp.id = sIDCount++;
                mselectedPics.add(insertIndex, sp);
                ++insertIndex;
            }
            // If the list is now over the limit, the last entry is dropped. For example, with a
            // maximum of 9, eight pictures, the placeholder and one new picture make 10 entries,
            // and removing the last drops the placeholder.
            if (mselectedPics.size() > mmaxCount) {
                mselectedPics.remove(mselectedPics.size() - 1);
            }
            if (size > 0) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                mpicLL.setLayoutParams(lp);
                // The list changed in the middle, so every view is rebuilt from it; the
                // placeholder entry reuses mnullHolder instead of creating a new tile.
                mpicLL.removeAllViews();

                for (SelectedPicture sp : mselectedPics) {
                    PictureHolder holder;
                    if (sp.id != NULL_ID) {
                        holder = new PictureHolder(getContext());
                        holder.setPicture(sp);
                    } else {
                        holder = mnullHolder;
                    }
                    holder.setStatusChangeListener(PictureControl.this);
                    mpicLL.addView(holder);
                }
            }

            // More than one entry means at least one real picture is present.
            if (mselectedPics.size() > 1 && mlistener != null) {
                mlistener.stateChange(false);
            }

            // The dialog shown in selectResult is dismissed even when no picture could be loaded.
            if (mpd != null && mpd.isShowing()) {
                mpd.dismiss();
            }
        }
    }
}
