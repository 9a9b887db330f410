// Stand-in for the ads SDK's banner view, which is not served here. Ad services are not rebuilt:
// this is a plain View that layouts can inflate, and it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
