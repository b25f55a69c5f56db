/*
 * Handles a track-info result for one audio item. It closes dialog 3, clears the lookup state,
 * fills the activity's info fields from the result, and shows dialog 2.
 */
package com.taldatec.AlfarizkiDev;

final class TrackInfoCallback
  implements TrackInfoListener
{
  private final Audioplayer_Activity activity;
  private final AudioItem item;
  
  TrackInfoCallback(Audioplayer_Activity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audioplayer_Activity.clearTrackLookup(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null result still shows the dialog, with empty artist, album and genre and the item's own
    // title and path.
    if (info != null)
    {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoGenre = info.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_Activity.removeInfoDialog(this.activity);
    this.activity.infoReady = true;
    Audioplayer_Activity.clearLookupMessage(this.activity);
    this.activity.showDialog(2);
  }
}
