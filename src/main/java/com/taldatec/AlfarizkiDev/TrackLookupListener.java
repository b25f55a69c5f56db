/*
 * Passes lookup results for one item to the activity through postLookupResult, and stores only
 * some lookup messages.
 */
package com.taldatec.AlfarizkiDev;

final class TrackLookupListener
  implements TrackLookup.Listener
{
  private final Audioplayer_Activity activity;
  private final AudioItem item;
  
  TrackLookupListener(Audioplayer_Activity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    Audioplayer_Activity.postLookupResult(this.activity, this.item, result);
  }
  
  @Override
  public final void onMessage(String message, int code)
  {
    // Only codes -3 and -1 store the message. Any other code is dropped and leaves the previous
    // message in place.
    if ((code == -3) || (code == -1)) {
      this.activity.lookupMessage = message;
    }
  }
}
