/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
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
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
