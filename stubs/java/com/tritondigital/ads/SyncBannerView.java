// Stand-in for the Triton Digital SDK's SyncBannerView (not served by any registry): the BannerView that the layouts place for stream cue points.
package com.tritondigital.ads;

import android.content.Context;
import android.util.AttributeSet;

public class SyncBannerView extends BannerView {
    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
