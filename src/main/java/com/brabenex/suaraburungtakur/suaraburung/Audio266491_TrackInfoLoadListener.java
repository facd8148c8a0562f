package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Listener for MetadataFetchTask
 */
final class Audio266491_TrackInfoLoadListener implements MetadataFetchTask.Listener {

    final Audio266491 activity;
    final AudioItem audioItem;

    Audio266491_TrackInfoLoadListener(Audio266491 audio266491, AudioItem audioitem)
    {
    	activity = audio266491;
    	audioItem = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(audioItem, trackInfo);
    }
    
    /**
     * Keeps the message for error types -1 and -3.
     * 
     * @param errorMessage A message describing the error
     * @param errorType An integer identifying the type of error
     */
    @Override
    public final void onError(String errorMessage, int errorType)
    {
    	// Other error types are ignored, and a later -1 or -3 error overwrites the stored message.
    	switch(errorType) {
    	case -1:
    	case -3:
    		activity.lastBadHtml = errorMessage;
    		break;
    	}
    }
}
