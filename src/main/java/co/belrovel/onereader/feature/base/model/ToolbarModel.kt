package co.belrovel.onereader.feature.base.model

/** A null [pageCount] hides the reading progress; [currentPage] is set only when given. */
data class ToolbarModel(val title: String, val subtitle: String?, val pageCount: Int?, val currentPage: Int?)
