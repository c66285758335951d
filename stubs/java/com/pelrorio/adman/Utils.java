// Stand-in for the pelrorio audio-ad SDK's adman Utils (not served by any registry): the orientation check the video player uses.
package com.pelrorio.adman;

import android.content.Context;
import android.content.res.Configuration;

public class Utils {
    public static boolean isPortraitOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
