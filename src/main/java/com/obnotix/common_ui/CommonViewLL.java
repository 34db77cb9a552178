/*
 * Abstract LinearLayout base that keeps its Activity and calls initView from its constructor.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * 侧滑菜单等界面中的视图基类：构造时保存Activity并初始化界面
 */
public abstract class CommonViewLL extends LinearLayout {
    protected Activity mcontext;

    public CommonViewLL(Activity context) {
        super(context);
        mcontext = context;
        // initView runs before subclass field initializers, so a subclass field with an
        // initializer is reset after initView returns.
        initView();
    }

    public abstract void setFont();

    protected abstract void initView();
}
