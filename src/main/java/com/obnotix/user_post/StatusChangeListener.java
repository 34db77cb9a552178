/*
 * Package-private callback for setting an image or cancelling one by id and view.
 */
package com.obnotix.user_post;

import android.view.View;

interface StatusChangeListener
{
    void setImage();
    void cancelImage(int id, View view);
}
