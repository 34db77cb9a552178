package com.obnotix.user_post;

/**
 * 多功能输入监听器
 */
public interface ReplyMultiInputListener {
    /**
     * 输入回调
     * @param result 输入结果信息
     */
    public void input(ReplyMultiInputController.ReplyMultiInputResult result);

    /**
     * 点赞
     */
    public void praise();

    /**
     * 交还输入法控制权
     */
    public void changeFocus();
}
