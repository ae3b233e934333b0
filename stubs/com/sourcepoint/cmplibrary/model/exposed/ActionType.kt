// Stands in for Sourcepoint's CMP library: the kinds of choice a consent message offers.
package com.sourcepoint.cmplibrary.model.exposed

enum class ActionType(val code: Int) {
    SAVE_AND_EXIT(1),
    ACCEPT_ALL(11),
    SHOW_OPTIONS(12),
    REJECT_ALL(13)
}
