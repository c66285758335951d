package com.quavaren.wallaby;

import android.widget.CompoundButton;

/**
 * Forwards toggle changes to toggleAlarm, which may switch the button back off if enabling fails.
 */
public final /* synthetic */ class AlarmFragment$$ExternalSyntheticLambda2 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ AlarmFragment f$0;

    public /* synthetic */ AlarmFragment$$ExternalSyntheticLambda2(AlarmFragment alarmFragment) {
        this.f$0 = alarmFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = AlarmFragment.classInitMarker;
        this.f$0.toggleAlarm(z);
    }
}
