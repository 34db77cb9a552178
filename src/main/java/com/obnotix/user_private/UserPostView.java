/*
 * Same row as UserInterestView, with the my_post title and the user_post page.
 */
package com.obnotix.user_private;

import android.app.Activity;

import com.obnotix.R;

/**
 * 侧滑菜单中“我的帖子”一行，打开用户的H5页面
 */
public class UserPostView extends UserInterestView {
    public UserPostView(Activity context) {
        super(context, R.string.my_post, "user_post");
    }
}
