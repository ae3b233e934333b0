// Stands in for Sourcepoint's CMP library: the tab the privacy manager opens on.
package com.sourcepoint.cmplibrary.model

enum class PMTab {
    DEFAULT
}
