// Stands in for Sourcepoint's CMP library: the content of a native message. This stand-in shows no
// native messages, so it never hands one out.
package com.sourcepoint.cmplibrary.core.nativemessage

class MessageStructure
