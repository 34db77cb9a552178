/*
 * Callback interface receiving focus changes, input results and a boolean up/down status.
 */
package com.obnotix.user_post;

public interface SimpleReplyMultiInputListener
{

    void changeFocus();
    void input(SimpleReplyMultiInputController.SimpleReplyMultiInputResult res);
    void status(boolean isUp);
}
