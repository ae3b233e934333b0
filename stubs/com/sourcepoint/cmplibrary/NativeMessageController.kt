// Stands in for Sourcepoint's CMP library: the controller of a native message. This stand-in shows
// no native messages, so it never hands one out.
package com.sourcepoint.cmplibrary

interface NativeMessageController
