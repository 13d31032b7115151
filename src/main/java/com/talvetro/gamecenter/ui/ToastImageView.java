/*
 * A plain ImageView with only the context constructor; it adds no behaviour.
 */
package com.talvetro.gamecenter.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * One tab of TabView.
 */
public class ToastImageView extends ImageView {

    public ToastImageView(Context context) {
        super(context);
    }
}
