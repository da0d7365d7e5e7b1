/*
 * Kinds of kiosk, library and reader events carried on KSRootActivity's stream, each with a data
 * map such as the page or article involved.
 */
package com.evdarix.mlks.core.events

/** Something that happened in the kiosk, with its details in [data]. */
class KSEvent(val event: Event, val data: Map<String, Any?>) {
    enum class Event {
        KIOSK_PRESENT_CATEGORY,
        KIOSK_PRESENT_TITLE,
        LIBRARY_PRESENT_LOCAL,
        LIBRARY_PRESENT_REMOTE,
        READER_MOVE_TO_PAGE,
        READER_OPEN_ARTICLE,
        READER_SWIPE_ARTICLE,
        READER_OPEN_LINK,
        READER_OPEN_VIDEO,
        READER_OPEN_HTML5,
        READER_OPEN_SLIDESHOW
    }
}
