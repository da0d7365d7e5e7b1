package com.evdarix.lib.mlkc.model

/** An issue of the kiosk's catalogue. */
data class KCIssue(val mid: String)

/** The downloaded release of an issue that the reader shows. */
data class KCIssueRelease(val issue: KCIssue)
