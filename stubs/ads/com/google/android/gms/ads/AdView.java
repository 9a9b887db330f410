// Stand-in for the ads SDK's banner view, which is not served here. Ad services are not rebuilt:
// this is an empty FrameLayout that layouts can inflate; it shows nothing and, like a banner with
// no ad loaded, takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
