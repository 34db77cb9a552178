/*
 * Callbacks to show or hide an extra input panel and receive its result.
 */
package com.obnotix.user_post;

/**
 * 输入控制监听
 *
 */
public interface MultiInputListener {

    public void show();//显示附加输入界面

    public void hide();//隐藏附加输入界面

    public void input(MultiInputController.MultiInputResult result);
}
