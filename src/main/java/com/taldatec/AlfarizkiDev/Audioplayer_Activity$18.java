package com.taldatec.AlfarizkiDev;

final class Audioplayer_Activity$18
    implements Runnable
{

	final Audioplayer_Activity outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_Activity.access$5300(outer);
        Audioplayer_Activity.access$5500(outer);
        // This path fills the same fields as the tag callback, with empty tag values, because no
        // tags are available here.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_Activity.access$5100(outer);
        // infoReady is set only after all info fields are assigned.
        outer.infoReady = true;
        outer.showDialog(2);
    }

    Audioplayer_Activity$18(Audioplayer_Activity this$0,
			AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}
}
