/*
 * Makes a RecyclerView holder a LifecycleOwner whose state lives in a registry the subclass
 * supplies. markAttached moves it to RESUMED and onDetached to DESTROYED, so LiveData observers
 * bound to the holder stop when it leaves the window.
 */
package com.obnomex.app.base

import android.view.View
import androidx.annotation.CallSuper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView

abstract class LifecycleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LifecycleOwner {
    abstract val lifecycleRegistry: LifecycleRegistry

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    @CallSuper
    open fun markAttached() {
        // Start lifecycle
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    @CallSuper
    open fun onDetached() {
        // A holder that was never attached stays INITIALIZED and is left unchanged.
        if (lifecycleRegistry.currentState == Lifecycle.State.INITIALIZED) return
        // Stop lifecycle
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }
}
