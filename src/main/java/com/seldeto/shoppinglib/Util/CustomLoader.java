package com.seldeto.shoppinglib.Util;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A progress spinner over the screen while a request runs; ShopApi dismisses it when the answer comes. */
public class CustomLoader extends Dialog {
    public CustomLoader(Context context, int themeResId) {
        super(context, themeResId);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
