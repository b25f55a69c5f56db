/*
 * Declares a single callback that receives one track's tags as a TrackInfo.
 */
package com.taldatec.AlfarizkiDev;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
