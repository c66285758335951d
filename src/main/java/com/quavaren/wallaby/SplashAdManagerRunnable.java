/*
 * A posted runnable that carries out one SplashAdManager step chosen by action. Actions 0 and 1
 * both end the splash the way the ad callbacks do: active is cleared, the activity is told and
 * each completion runnable runs. Any other action dismisses a still-open preroll dialog and clears
 * the reference, doing nothing if the dialog is already gone.
 */
package com.quavaren.wallaby;

import androidx.fragment.app.DialogFragment;

import java.util.Iterator;

public final class SplashAdManagerRunnable implements Runnable {
    // 0 and 1 complete the splash ad, any other value dismisses the preroll dialog
    public final int action;
    public final SplashAdManager manager;

    public SplashAdManagerRunnable(SplashAdManager splashAdManager, int action) {
        this.action = action;
        this.manager = splashAdManager;
    }

    @Override
    public final void run() {
        int i = this.action;
        SplashAdManager splashAdManager = this.manager;
        switch (i) {
            case 0:
                splashAdManager.active = false;
                MainCommonActivity mainCommonActivity = splashAdManager.activity;
                mainCommonActivity.onSplashAdComplete();
                Iterator<Runnable> it = splashAdManager.onCompleteRunnables.iterator();
                while (it.hasNext()) {
                    it.next().run();
                }
                return;
            case 1:
                splashAdManager.active = false;
                MainCommonActivity mainCommonActivity2 = splashAdManager.activity;
                mainCommonActivity2.onSplashAdComplete();
                Iterator<Runnable> it2 = splashAdManager.onCompleteRunnables.iterator();
                while (it2.hasNext()) {
                    it2.next().run();
                }
                return;
            default:
                DialogFragment dialogFragment = splashAdManager.prerollDialogFragment;
                if (dialogFragment != null) {
                    // dismissAllowingStateLoss lets a delayed post dismiss the dialog even after
                    // the activity has saved its state.
                    dialogFragment.dismissAllowingStateLoss();
                    splashAdManager.prerollDialogFragment = null;
                    return;
                }
                return;
        }
    }
}
