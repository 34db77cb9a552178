/*
 * Shows the logged-in user's name, portrait and sex, read from the storage service, and lets the
 * user replace the portrait or change the sex. A new portrait comes from the picture picker or the
 * camera. Either image is compressed by SyncCompressImageTask into a file in app storage, then
 * cropped to a square by the Crop library into mcropUri. onActivityResult dispatches each step by
 * request code, and after the crop the file is size-checked and handed to UploadPortraitThread,
 * which reports back on mhandler. On success the cropped file is copied into app storage, recorded
 * as the user's portrait, and the screen is reloaded through loadData.
 */
package com.obnotix.user_private;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.CircleImageView;
import com.obnotix.common_ui.HintWaittingDialog;
import com.obnotix.common_ui.SelectPictureActivity;
import com.obnotix.common_ui.SyncCompressImageTask;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
import com.obnotix.server_interface.UploadPortraitThread;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;

/**
 * 用户主页：头像（相册/拍照，裁剪后上传）、用户名、性别，以及用户的H5页面
 */
public class UserActivity extends UTActivity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so they must
     * differ from each other and from Crop.REQUEST_CROP.
     */
    private static final int RESULT_SELECT_PORTRAIT = 1;
    private static final int RESULT_SELECT_CAMERA = 2;
    private static final int RESULT_SELECT_SEX = 3;
    /**
     * Every compression is written to this one name in getFilesDir().
     */
    private static final String TEMPFILE = "compress_file.jpg";

    private CircleImageView mportraitIV;
    private ImageView msexIV;
    private TextView mnameTV;
    private TextView mtitleTV;
    /**
     * Where the camera writes its photo; set in PortraitListener just before launch and read back
     * when the camera result arrives.
     */
    private Uri mcameraUri;
    /**
     * Square crop output; set in startPictureCut, read after the crop for the size check and
     * upload, and again in mhandler to copy it.
     */
    private Uri mcropUri;
    /**
     * A new dialog is made for each upload, and the handler dismisses it on every message it gets.
     */
    private HintWaittingDialog mpd;
    /**
     * Kept only so onDestroy can stop an upload started here.
     */
    private UploadPortraitThread muploadThread = null;
    private ConfigureService mcs;

    /**
     * Created on the main thread, so upload results are handled there. Any message other than
     * UPLOAD_OK is treated as a failure whose obj is the error text.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mpd.dismiss();
            if (msg.what == UploadPortraitThread.UPLOAD_OK) {
                // The millisecond timestamp gives each successful upload a file name distinct from
                // earlier copies.
                String path = getFilesDir() + "/portrait_" + System.currentTimeMillis() + ".jpg";
                // The crop file is in the shared Pictures folder and is reused by every crop, so a
                // private copy is what gets recorded. If the copy fails, the stored portrait is
                // unchanged, but the screen still reloads.
                if (Utils.copyFile(new File(mcropUri.getPath()), path))
                    GlobalConfigure.getInstance().getStorageService().freshUserPortrait(mcs.getLoginUser(), path);
                loadData();
            } else {
                Toast.makeText(UserActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_page);
        // Must be set before loadData, since userInfo() reads the login user from it.
        mcs = GlobalConfigure.getInstance().getConfigureService();

        mportraitIV = (CircleImageView) findViewById(R.id.portrait_imageView);
        mportraitIV.setOnClickListener(new PortraitListener());
        mnameTV = (TextView) findViewById(R.id.username_textView);
        mnameTV.setTypeface(mtf);
        msexIV = (ImageView) findViewById(R.id.sex_imageView);
        findViewById(R.id.sex_LinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserActivity.this, UserSexActivity.class);
                // Passes the current sex code (0, 1 or -1) to the sex screen.
                intent.putExtra("sex", userInfo().userSex);
                startActivityForResult(intent, RESULT_SELECT_SEX);
            }
        });

        // The posts row is added before the interests row, so it appears above it.
        LinearLayout pagesLL = (LinearLayout) findViewById(R.id.pages_LinearLayout);
        pagesLL.addView(new UserPostView(this));
        pagesLL.addView(new UserInterestView(this));

        Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        // The built-in title is hidden because onCreateOptionsMenu installs a custom bar view with
        // its own title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mtitleTV is assigned only here, when the custom bar view is inflated.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        bar.setCustomView(customMenu, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        mtitleTV = (TextView) customMenu.findViewById(R.id.title_textView);
        mtitleTV.setTypeface(mtf);
        mtitleTV.setText(R.string.user_page_title);
        customMenu.findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Re-applies mtf to the name and title; mtitleTV exists only once onCreateOptionsMenu has run.
     */
    @Override
    protected void viewChangeFont() {
        mnameTV.setTypeface(mtf);
        mtitleTV.setTypeface(mtf);
    }

    @Override
    protected void onDestroy() {
        // Null means no upload was started on this screen.
        if (muploadThread != null)
            muploadThread.stop();
        super.onDestroy();
    }

    /**
     * Fetched fresh from storage on each call, so it reflects freshUserPortrait and the sex
     * screen's changes.
     */
    private UserInfo userInfo() {
        return GlobalConfigure.getInstance().getStorageService().getUserInfo(mcs.getLoginUser());
    }

    private void loadData() {
        UserInfo ui = userInfo();
        mnameTV.setText(ui.userName);
        // A null path and a file that does not decode both fall back to the default image.
        Bitmap bm = ui.userPortrait == null ? null : BitmapFactory.decodeFile(ui.userPortrait);
        if (bm != null)
            mportraitIV.setImageBitmap(bm);
        else
            mportraitIV.setImageResource(R.drawable.img_login);
        // 0 is male, 1 is female, and any other value, including the default -1, shows the unknown
        // icon.
        if (ui.userSex == 0)
            msexIV.setImageResource(R.drawable.img_male_color);
        else if (ui.userSex == 1)
            msexIV.setImageResource(R.drawable.img_female_color);
        else
            msexIV.setImageResource(R.drawable.img_unknown);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled steps are ignored at every stage, so cancelling the crop keeps the current
        // portrait.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == RESULT_SELECT_PORTRAIT) {
            // The picker returns paths in "realpic" and is limited to one image, so only the first
            // is used. A missing or empty list does nothing.
            ArrayList<String> real = intent.getStringArrayListExtra("realpic");
            if (real != null && real.size() > 0)
                startPictureCut(Uri.fromFile(new File(real.get(0))));
        } else if (requestCode == RESULT_SELECT_CAMERA) {
            // The camera wrote to the EXTRA_OUTPUT file; the returned intent is not read.
            startPictureCut(mcameraUri);
        } else if (requestCode == Crop.REQUEST_CROP) {
            // A portrait that fails the size check is not uploaded; only a toast is shown.
            if (!Utils.CheckPortraitSize(mcropUri.getPath())) {
                Toast.makeText(this, R.string.deal_portrait_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Each accepted crop gets its own dialog and upload thread, and mhandler closes the
            // dialog when the result arrives.
            mpd = new HintWaittingDialog(this);
            mpd.setMessage(getResources().getString(R.string.upload_portrait_doing));
            muploadThread = new UploadPortraitThread(mcropUri.getPath(), mhandler);
            muploadThread.start();
            mpd.show();
        } else if (requestCode == RESULT_SELECT_SEX) {
            // The sex screen's intent is not read; the new value is reloaded from storage.
            loadData();
        }
    }

    /**
     * Returns a file under the public Pictures folder in a subfolder named after the package. An
     * existing folder is fine, and the mkdirs result is ignored.
     */
    private File portraitFile(String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getPackageName());
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Compresses into TEMPFILE in a background task, then starts a square crop. The crop result
     * returns to onActivityResult as Crop.REQUEST_CROP.
     */
    private void startPictureCut(Uri pictureUri) {
        Uri outFile = Uri.fromFile(new File(getFilesDir() + "/" + TEMPFILE));
        new SyncCompressImageTask(this, outFile, new SyncCompressImageTask.SyncCompressImageTaskListener() {
            @Override
            public void finished(Uri outfile) {
                // A null result means compression failed, so no crop is started.
                if (outfile != null) {
                    // mcropUri is set before the crop starts because onActivityResult reads it for
                    // the crop result.
                    mcropUri = Uri.fromFile(portraitFile("user_portrait_cut.jpg"));
                    new Crop(outfile).output(mcropUri).asSquare().start(UserActivity.this);
                } else {
                    Toast.makeText(UserActivity.this, R.string.crop_copy_error, Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(pictureUri);
    }

    private class PortraitListener implements View.OnClickListener {
        public void onClick(View v) {
            PopupMenu pm = new PopupMenu(UserActivity.this, mportraitIV, Gravity.BOTTOM | Gravity.RIGHT);
            pm.getMenuInflater().inflate(R.menu.portrait_pop_menu, pm.getMenu());
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The choice is made by comparing the item title with the user_picture string,
                    // and any other item opens the camera. Renaming that string or menu item
                    // changes which branch runs.
                    if (TextUtils.equals(item.getTitle(), getResources().getString(R.string.user_picture))) {
                        Intent intent = new Intent(UserActivity.this, SelectPictureActivity.class);
                        intent.putExtra("MAX_IMAGES", 1);
                        startActivityForResult(intent, RESULT_SELECT_PORTRAIT);
                    } else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Set before launch, because the camera result crops whatever file this
                        // names.
                        mcameraUri = Uri.fromFile(portraitFile("portrait_tmp_.jpg"));
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mcameraUri);
                        startActivityForResult(intent, RESULT_SELECT_CAMERA);
                    }
                    return true;
                }
            });
            pm.show();
        }
    }
}
