package com.evdarix.reader.summary

/** An article as the kiosk knows it. */
data class Article(val mid: String, val title: String, val rubric: String, val firstPageNumber: Int, val lastPageNumber: Int)
