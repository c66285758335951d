package com.quavaren.wallaby;

import android.view.View;

/**
 * One click listener class for three rows; $r8$classId 0 opens time, 1 repeat days, any other
 * value the sound picker.
 */
public final /* synthetic */ class AlarmFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AlarmFragment f$0;

    public /* synthetic */ AlarmFragment$$ExternalSyntheticLambda1(AlarmFragment alarmFragment, int i) {
        this.$r8$classId = i;
        this.f$0 = alarmFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                int i = AlarmFragment.classInitMarker;
                this.f$0.doSetTime();
                return;
            case 1:
                int i2 = AlarmFragment.classInitMarker;
                this.f$0.doSetRepeat();
                return;
            default:
                int i3 = AlarmFragment.classInitMarker;
                this.f$0.doSetSound();
                return;
        }
    }
}
