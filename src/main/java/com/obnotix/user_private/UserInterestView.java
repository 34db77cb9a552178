/*
 * A tappable text row that opens UserPrivateActivity for one HTML page. It passes the page title
 * text, the page name and the logged-in user ID as the page's only argument. The protected
 * constructor lets subclasses reuse the same row for another title and page.
 */
package com.obnotix.user_private;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obnotix.R;
import com.obnotix.common_ui.CommonViewLL;
import com.obnotix.common_utils.GlobalConfigure;

/**
 * 侧滑菜单中“我关注的版块”一行，打开用户的H5页面
 */
public class UserInterestView extends CommonViewLL {
    private TextView mtextTV;

    public UserInterestView(Activity context) {
        this(context, R.string.my_interest, "user_interest");
    }

    /**
     * mtextTV is assigned only in initView, so it must already be set when super(context) returns.
     */
    protected UserInterestView(Activity context, final int titleRes, final String htmlFile) {
        super(context);
        mtextTV.setText(titleRes);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mcontext, UserPrivateActivity.class);
                // The title resource is resolved at click time and sent as text.
                intent.putExtra("page_title", getResources().getString(titleRes));
                intent.putExtra("html_file", htmlFile);
                // The user ID is turned into a string and sent as a one-element array.
                intent.putExtra("html_args", new String[]{"" + GlobalConfigure.getInstance().getConfigureService().getLoginUserID()});
                mcontext.startActivity(intent);
            }
        });
    }

    @Override
    public void setFont() {
        // The font is read from the configure service on each call, so later font changes apply.
        mtextTV.setTypeface(GlobalConfigure.getInstance().getConfigureService().getFont());
    }

    @Override
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.menu_item_view, this);
        setBackgroundResource(R.drawable.main_slide_menu_press_style);
        mtextTV = (TextView) findViewById(R.id.item_text);
        mtextTV.setGravity(Gravity.CENTER);
        mtextTV.setTextColor(getResources().getColor(R.color.shallow_grey_text));
    }
}
