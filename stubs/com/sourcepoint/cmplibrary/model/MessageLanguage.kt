// Stands in for Sourcepoint's CMP library: the language a consent message is shown in.
package com.sourcepoint.cmplibrary.model

enum class MessageLanguage(val value: String) {
    GERMAN("DE")
}
