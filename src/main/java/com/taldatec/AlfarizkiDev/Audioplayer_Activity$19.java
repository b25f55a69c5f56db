package com.taldatec.AlfarizkiDev;

import android.widget.Toast;

final class Audioplayer_Activity$19
    implements Runnable
{

	final Audioplayer_Activity outer;
	
	Audioplayer_Activity$19(Audioplayer_Activity this$0) {
		this.outer = this$0;
	}
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The toast appears after dialog 3 is removed.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
