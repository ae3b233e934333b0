/*
 * TikXml type converter between compact yyyyMMdd'T'HHmmss text and java.util.Date.
 */
package com.obnomex.app.remote.converter

import com.tickaroo.tikxml.TypeConverter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateConverter : TypeConverter<Any>{
    /**
     * Null stays null, and text that does not match the pattern makes parse throw ParseException.
     */
    override fun read(value: String?): Any? = value?.let { SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.GERMANY).parse(it) }

    override fun write(value: Any?): String? = (value as Date?)?.let { SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.GERMANY).format(it) }

}
