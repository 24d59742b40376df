package com.privenex.selfcamerashot.events;

/** Posted on the EventBus when a photo or video was added to or removed from the album. */
public class GalleryChangedEvent {
    public static String TAG = GalleryChangedEvent.class.getSimpleName();
}
