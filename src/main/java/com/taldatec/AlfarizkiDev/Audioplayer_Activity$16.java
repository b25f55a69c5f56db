package com.taldatec.AlfarizkiDev;

final class Audioplayer_Activity$16 implements TrackLookup.Listener {

    final Audioplayer_Activity this$0;
    final AudioItem item;

    Audioplayer_Activity$16(Audioplayer_Activity audio, AudioItem item1) {
        this$0 = audio;
        item = item1;
    }

    @Override
    public final void onResult(LookupResult error) {
        Audioplayer_Activity.access$3300(this$0, item, error);
    }

    @Override
    public final void onMessage(String songId, int errorCode) {
        // Only codes -3 and -1 record the message. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            this$0.lookupMessage = songId;
    }
}
