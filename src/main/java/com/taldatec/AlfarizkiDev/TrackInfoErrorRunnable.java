package com.taldatec.AlfarizkiDev;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  private final Audioplayer_Activity activity;
  
  TrackInfoErrorRunnable(Audioplayer_Activity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
