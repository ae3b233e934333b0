/*
 * Holds an external subscription session for a single-sign-on user: the session key plus cached
 * user info, access rights and subscriptions. writeExtra persists these in that order and
 * readExtra reads them back. fetchStatus drives the online check. reloadPersonalData fetches user
 * info and, on success, blocks on reloadUserSubscriptions, which then calls reloadAccessRights
 * with the configured app group id. Access checks read only the cached permissions, so they
 * reflect the last successful fetch or restore. Status checks and logout post events for
 * listeners.
 */
package com.obnomex.app.externalabo

import app.groups.ExternalAbo
import app.groups.ExternalAbo.AboStatus
import app.groups.Issue
import com.google.gson.Gson
import com.obnomex.app.Config as AppConfig
import com.obnomex.app.remote.api.CustomerService
import com.obnomex.app.remote.api.UserService
import com.obnomex.app.data.remote.model.ErrorResponse
import com.obnomex.app.data.remote.model.UserAccessRights
import com.obnomex.app.data.remote.model.UserInfo
import com.obnomex.app.data.remote.model.UserSubscriptions
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Specialized [ExternalAbo] class that supports
 * external offline/online permissions.
 *
 */
class ExternalAboSession(private val ssoService: UserService, val plenigoService: CustomerService, id: Int = 0, active: Boolean = false) : ExternalAbo(id, active) {

    // cached user info (does not update on its own)
    // updated by reloadPersonalData
    var userInfo: UserInfo? = null
        private set

    // cached access rights (does not update on its own)
    // call reloadAccessRights to fetch latest information
    var accessRights: UserAccessRights? = null
        private set

    // cached user subscriptions (does not update on its own)
    // call reloadUserSubscriptions to fetch latest information
    var userSubscriptions: UserSubscriptions? = null
        internal set

    // user session key for SSO provider
    var sessionId: String = ""
        private set

    /**
     * Network calls in performLogout and the reload methods run on the IO dispatcher through
     * withContext.
     */
    private val scope: CoroutineContext = Dispatchers.IO

    private val gson:Gson by lazy { Gson() }

    /**
     * Creates an active session with id 0 for a known session key. The primary constructor leaves
     * sessionId empty, which fetchStatus treats as INVALID.
     */
    constructor(ssoService: UserService, plenigoService: CustomerService, sessionId: String) : this(ssoService, plenigoService, 0, true) {
        this.sessionId = sessionId
    }

    /**
     * Returns true as soon as one permission matches the requested kind. With no user info or an
     * empty permission list, both kinds are false.
     */
    private fun checkPermissions(online: Boolean): Boolean {
        val userInfo = this.userInfo ?: return false
        val permissions = userInfo.permissions
        if (permissions == null || permissions.isEmpty()) return false

        for (key in permissions) {
            val groupId = App.get().currentAppContext?.pageConfig?.findGroupByKey(key)
            // a permission without a known group counts as online
            val matchesOnline = groupId?.let { it.shortName == "FAKE-ONLINE" } ?: true
            // Example: a permission with no group, or whose group's shortName is "FAKE-ONLINE",
            // counts for online access only. Any other known group grants offline access only.
            val matches = matchesOnline == online
            if (matches) return true
        }
        return false
    }

    override fun getProductId(): String?
        = null

    override fun getValidUntil(): Date?
        = null

    /**
     * Runs synchronously on the calling thread. The HTTP status decides the result, and only a 200
     * with a body updates userInfo.
     */
    private fun reloadPersonalData(): AboStatus {
        val response = ssoService.getPersonalData(sessionId, AppConfig.get.SSO_API_KEY, App.get().appUserId).execute()
        d("reloadPersonalData | response: $response")
        val errorCode = response.code()
        if (errorCode == 200) {
            var result = response.body()
            if (result != null) {
                d("reloadPersonalData | result: $result")
                userInfo = result

                val plenigoId = result.plenigoid

                // reload sub-data if sso result was successful
                runBlocking {
                    reloadUserSubscriptions(plenigoId)
                }
                return AboStatus.VALID
            } else return AboStatus.FAILED_TO_CHECK
        }

        // A 401, for example, marks the session INVALID, whereas a 500 or any other code yields
        // FAILED_TO_CHECK.
        return when (errorCode) {
            400, 401, 404, 405 -> AboStatus.INVALID
            else -> AboStatus.FAILED_TO_CHECK
        }
    }

    fun hasOfflineAccess(): Boolean {
        return checkPermissions(false)
    }

    fun hasOnlineAccess(): Boolean {
        return checkPermissions(true)
    }

    /**
     * call logout on SSO service provider
     * @return true if the response body reports success or the status is 208, false otherwise
     */
    suspend fun performLogout(): Boolean {
        return withContext(scope) {
            try{
                d("performLogout | userInfo: $userInfo")
                val response: Response<ErrorResponse> = ssoService.logout(sessionId, AppConfig.get.SSO_API_KEY, App.get().appUserId)
                d("performLogout | response -> $response")
                d("performLogout | response.body -> " + response.body())
                // A 208 status counts as success even when the body has no success flag. Local
                // logout happens only on success.
                var result = response.body()?.success == true || (response.code() == 208)
                if (result) {
                    logout() //logout local
                }
                // The event is posted whether or not logout succeeded. It is skipped when the call
                // throws, in which case false is returned.
                EventPoster.post("EvExternalAboLoginFinished", this)
                result
            } catch (e:Throwable) {
                d("performLogout | error: $e")
                false
            }
        }
    }

    override fun checkStatus(): AboStatus {
        // state updated as part of parent
        val status = super.checkStatus()

        // Posted after every parent check with this session as the payload, whatever the status.
        EventPoster.post("EvExternalAboStateUpdated", this)

        return status
    }

    /**
     * Reads four strings in exactly the order writeExtra writes them; another order or count would
     * misread the stream. A string that fails to parse is logged and leaves that field unchanged.
     */
    @Throws(IOException::class)
    override fun readExtra(din: DataInput): Boolean {
        // read helper data
        sessionId = din.readUTF()
        // parse user info
        val userInfoStr = din.readUTF()
        try{
            val result = gson.fromJson(userInfoStr, UserInfo::class.java)
            d("parseUserInfo | result: $result")
            userInfo = result
        }catch (e:Throwable){
            d("parseUserInfo | error: $e")
        }

        // parse access rights
        val accessRightsStr =  din.readUTF()
        try{
            val result = gson.fromJson(accessRightsStr, UserAccessRights::class.java)
            d("parseAccessRights | result: $result")
            accessRights =  result
        }catch (e:Throwable){
            d("parseAccessRights | error: $e")
        }

        // parse user subscriptions
        val subscriptionsStr =  din.readUTF()
        try{
            var result = gson.fromJson(subscriptionsStr, UserSubscriptions::class.java)
            d("parseUserSubscriptions | result: $result")
            userSubscriptions = result
        }catch (e:Throwable){
            d("parseUserSubscriptions | error: $e")
        }

        // ensure we have any additional data available
        val userInfo = this.userInfo
        // If user info was restored with a plenigoid but neither subscriptions nor access rights
        // were, this blocks to fetch them again.
        if (userInfo != null) {
            val plenigoId = userInfo.plenigoid

            // reload secondary information
            if (plenigoId != null && (userSubscriptions == null && accessRights == null)) {
                // reload user subscription
                runBlocking {
                    reloadUserSubscriptions(plenigoId)
                }
            }
        }
        return true
    }

    override fun getRetryDelay(): Int {
        // Always 1000 milliseconds.
        return TimeUnit.SECONDS.toMillis(1).toInt()
    }

    override fun hasDocAccess(issue: Issue?): Boolean {
        // Access needs an issue, cached user info and an external id on the issue's group. Missing
        // any of them denies it.
        if (issue == null) return false

        val userInfo = this.userInfo ?: return false

        var externalAboId: String? = issue.group?.groupProperties?.externalId ?: return false
        // verify if the user permissions contain the issue's external abo id
        var result = false

        // Example: with permissions ["a","b"] and externalId "b", the second comparison sets
        // result to true and any later comparisons are skipped.
        userInfo.permissions.forEach {
            if (!result){
                result = externalAboId.equals(it)
            }
        }
        return result
    }

    override fun fetchStatus(): AboStatus {
        // An empty sessionId gives INVALID without a network call. Any exception, including
        // network errors, gives FAILED_TO_CHECK.
        return try{
            (if (sessionId.isEmpty()) AboStatus.INVALID
            else reloadPersonalData()).also {
                d("performCheck | result: $it")
            }
        }catch (e:Throwable){
            d("performCheck | failed! $e")
            AboStatus.FAILED_TO_CHECK
        }
    }

    @Throws(IOException::class)
    override fun writeExtra(output: DataOutput): Boolean {
        // write helper data
        output.writeUTF(sessionId)
        // A missing object is written as an empty string, so readExtra always finds four strings.
        output.writeUTF(userInfo?.let{
            gson.toJson(userInfo) } ?: "")
        output.writeUTF(accessRights?.let{
            gson.toJson(accessRights) } ?: "")
        output.writeUTF(userSubscriptions?.let{
            gson.toJson(userSubscriptions) } ?: "")

        return true
    }

    /**
     * Keeps the previous access rights when the body is null or the call throws. Errors are only
     * printed.
     */
    suspend fun reloadAccessRights(sessionId: String) {
        withContext(scope){
            try {
                val response = plenigoService.getAccessRights(sessionId).execute()
                d("reloadAccessRights | response: $response")
                val result =  response.body()
                d("reloadAccessRights | result: $result")
                if (result != null) {
                    accessRights = result
                }
            }catch (e:Throwable){
                e.printStackTrace()
            }
        }
    }

    suspend fun reloadUserSubscriptions(sessionId: String) {
        withContext(scope){
            try {
                val response = plenigoService.getSubscriptions(sessionId).execute()
                d("reloadUserSubscriptions | response: $response")
                // With a null body this cast throws and the catch below takes it, so subscriptions
                // and access rights both stay unchanged. Access rights are reloaded only after
                // subscriptions are stored, and only when PLENIGO_APP_GROUP_ID is set.
                val result = response.body() as UserSubscriptions
                d("reloadUserSubscriptions | result: $result")
                userSubscriptions = result

                // receive user access rights through subscription information
                AppConfig.get.PLENIGO_APP_GROUP_ID?.also { appGroupId->
                    reloadAccessRights(appGroupId)
                }
            }catch (e:Throwable){
                e.printStackTrace()
            }
        }
    }

    fun log(message: String) = App.log("ExternalAbo", message)

    private fun d(message: String) = log(message)
}
