/*
 * Builds a menu of three rows: share app, about app and settings. Each row is styled the same way
 * and opens its own activity when clicked. Settings is started for a result, so the hosting
 * activity can respond when it closes. setFont applies the configured typeface to the row labels
 * that initView creates.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotix.R;
import com.obnotix.common_utils.CommonResultCode;
import com.obnotix.common_utils.GlobalConfigure;

/**
 * 其他设置界面，包括分享应用、关于应用、设置等入口
 */
public class OtherSettingMenuView extends CommonViewLL {
    private View mappShareV;
    private View maboutAppV;
    private View msettingV;

    private TextView mappShareTV;
    private TextView maboutAppTV;
    private TextView msettingTV;

    /**
     * Font from the global configuration, shared by all three row labels.
     */
    private Typeface mtf;

    public OtherSettingMenuView(Activity c) {
        super(c);
    }

    @Override
    public void setFont() {
        // Uses the text views assigned in initView, so it must run after initView.
        mtf = GlobalConfigure.getInstance().getConfigureService().getFont();

        mappShareTV.setTypeface(mtf);
        maboutAppTV.setTypeface(mtf);
        msettingTV.setTypeface(mtf);
    }

    @Override
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.other_setting_menu_view, this);

        // Reused for each row's icon; all three rows get the same drawable.
        ImageView iv = null;

        // Each row is found by id and holds item_text and item_image children. Every row gets the
        // same pressed-state background, centered text and grey text color.
        mappShareV = this.findViewById(R.id.share_app);
        mappShareV.setBackgroundResource(R.drawable.main_slide_menu_press_style);
        mappShareTV = (TextView) mappShareV.findViewById(R.id.item_text);
        mappShareTV.setText(R.string.share_app);
        mappShareTV.setGravity(Gravity.CENTER);
        mappShareTV.setTextColor(getResources().getColor(R.color.shallow_grey_text));
        mappShareV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转到ShareAppActivity
                Intent intent = new Intent(mcontext, ShareAppActivity.class);
                mcontext.startActivity(intent);
            }
        });
        iv = (ImageView) mappShareV.findViewById(R.id.item_image);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.img_directive_deep_grey));

        maboutAppV = this.findViewById(R.id.about_app);
        maboutAppV.setBackgroundResource(R.drawable.main_slide_menu_press_style);
        maboutAppTV = (TextView) maboutAppV.findViewById(R.id.item_text);
        maboutAppTV.setText(R.string.about_app);
        maboutAppTV.setGravity(Gravity.CENTER);
        maboutAppTV.setTextColor(getResources().getColor(R.color.shallow_grey_text));
        maboutAppV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转到AboutAppActivity
                Intent intent = new Intent(mcontext, AboutAppActivity.class);
                mcontext.startActivity(intent);
            }
        });
        iv = (ImageView) maboutAppV.findViewById(R.id.item_image);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.img_directive_deep_grey));

        msettingV = this.findViewById(R.id.setting_app);
        msettingV.setBackgroundResource(R.drawable.main_slide_menu_press_style);
        msettingTV = (TextView) msettingV.findViewById(R.id.item_text);
        msettingTV.setText(R.string.app_setting);
        msettingTV.setGravity(Gravity.CENTER);
        msettingTV.setTextColor(getResources().getColor(R.color.shallow_grey_text));
        msettingV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转到SettingActivity
                Intent intent = new Intent(mcontext, SettingActivity.class);
                // Started for a result with CommonResultCode.SETTING_RESULTCODE so the hosting
                // activity can react when settings close; the other two rows start plain
                // activities.
                mcontext.startActivityForResult(intent, CommonResultCode.SETTING_RESULTCODE);
            }
        });
        iv = (ImageView) msettingV.findViewById(R.id.item_image);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.img_directive_deep_grey));
    }
}
