/*
 * Declares a callback that receives a newly chosen Date.
 */
package com.obnomex.app.util

import java.util.Date

interface DateListener {

    fun onDateChanged(date: Date)

}
