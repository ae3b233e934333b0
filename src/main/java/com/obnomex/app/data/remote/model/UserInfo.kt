/*
 * Holds a user's id, username, names and permission strings.
 */
package com.obnomex.app.data.remote.model

data class UserInfo(val plenigoid: String, val username: String, val firstname: String, val lastname: String, val permissions: List<String>)
