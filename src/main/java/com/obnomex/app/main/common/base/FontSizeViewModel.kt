/*
 * Defines what FontSizeDialog needs: LiveData that enables each font size button and reflects dark
 * mode, plus the actions it calls.
 */
package com.obnomex.app.main.common.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

abstract class FontSizeViewModel(app: Application) : AndroidViewModel(app) {
	
	abstract val canIncreaseFontSize: LiveData<Boolean>
	
	abstract val canDecreaseFontSize: LiveData<Boolean>
	
	abstract val darkModeLive: LiveData<Boolean>
	
	abstract fun increaseFontSize()
	
	abstract fun decreaseFontSize()
	
	abstract fun setDarkMode(enabled: Boolean)
}
