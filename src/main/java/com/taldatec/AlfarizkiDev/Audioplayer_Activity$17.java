package com.taldatec.AlfarizkiDev;

final class Audioplayer_Activity$17
    implements TrackInfoListener
{

	Audioplayer_Activity$17(Audioplayer_Activity this$0,
			AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	final Audioplayer_Activity outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo tags)
    {
        outer.removeDialog(3);
        Audioplayer_Activity.access$5300(outer);
        outer.infoTitle = item.title;
        // Null tags leave artist, album and genre as empty strings rather than null.
        if(tags != null)
        {
            outer.infoArtist = tags.artist;
            outer.infoAlbum = tags.album;
            outer.infoGenre = tags.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_Activity.access$5100(outer);
        // infoReady is set before showDialog(2), so the dialog finds every info field filled in.
        outer.infoReady = true;
        Audioplayer_Activity.access$5500(outer);
        outer.showDialog(2);
    }
}
