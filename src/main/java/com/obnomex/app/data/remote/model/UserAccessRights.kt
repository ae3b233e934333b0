/*
 * Customer id with its AccessRights list, which is empty by default.
 */
package com.obnomex.app.data.remote.model

import com.obnomex.app.managers.Avo.AccessRights

data class UserAccessRights(
	val customerId: String,
	val items: List<AccessRights>? = emptyList()
)
