/*
 * Subclass of BaseFragment that declares no members of its own.
 */
package com.obnomex.app.util.ui

import com.obnomex.app.base.BaseFragment

class BlankFragment: BaseFragment() {
}
