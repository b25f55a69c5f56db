/*
 * Fills the activity's info fields for one item with only its title and path, leaves artist,
 * album, genre and comment empty, and then shows dialog 2. Unlike TrackInfoCallback, it clears the
 * lookup message before the fields are set.
 */
package com.taldatec.AlfarizkiDev;

final class TrackInfoRunnable
  implements Runnable
{
  private final Audioplayer_Activity activity;
  private final AudioItem item;
  
  TrackInfoRunnable(Audioplayer_Activity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_Activity.clearTrackLookup(this.activity);
    Audioplayer_Activity.clearLookupMessage(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_Activity.removeInfoDialog(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
