package com.obnotix.user_post;

public interface LinkControlListener {
    /** 链接状态有变化
     *
     * @param on_off 是否允许继续增加
     */
    void stateChange(boolean on_off);
}
