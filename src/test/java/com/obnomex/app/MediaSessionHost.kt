package com.obnomex.app

import android.content.Context
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Binder
import android.os.IInterface
import android.os.Process
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * What Android's media session service does between a session and its controllers, and Robolectric
 * leaves out (src/test/resources/robolectric.properties names these shadows): a controller's
 * commands (play, pause, skip, seek, speed, play an item, and the commands such as adding to the
 * queue) reach the session's callback, as the service hands them on; the session's flags,
 * metadata and queue reach its controllers.
 */
@Implements(MediaSession::class)
class HostMediaSession : ShadowMediaSession() {
    private val session get() = ReflectionHelpers.getField<MediaSession>(this, "realMediaSession")

    /** The session's token, whose controller end is the session's link to the service. */
    @Implementation
    protected fun getSessionToken(): MediaSession.Token {
        val token = reflector(SessionReflector::class.java, session).getSessionToken()
        if (link(token) == null) {
            val link = SessionLink(session, ReflectionHelpers.getField(token, "mBinder"))
            ReflectionHelpers.setField(token, "mBinder", link.proxy)
            session.controller?.let { ReflectionHelpers.setField(it, "mSessionBinder", link.proxy) }
        }
        return token
    }

    @Implementation
    protected fun setFlags(flags: Int) {
        reflector(SessionReflector::class.java, session).setFlags(flags)
        link(session.sessionToken)!!.flags = flags.toLong()
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        reflector(SessionReflector::class.java, session).setMetadata(metadata)
        val link = link(session.sessionToken)!!
        link.metadata = metadata
        HostMediaController.of(link.proxy).forEach { controller ->
            controller.setMetadata(metadata)
            controller.callbacks.toList().forEach { it.onMetadataChanged(metadata) }
        }
    }

    @Implementation
    protected fun setQueue(queue: List<MediaSession.QueueItem>?) {
        reflector(SessionReflector::class.java, session).setQueue(queue)
        val link = link(session.sessionToken)!!
        link.queue = queue
        HostMediaController.of(link.proxy).forEach { controller ->
            controller.callbacks.toList().forEach { it.onQueueChanged(queue) }
        }
    }

    @ForType(MediaSession::class)
    interface SessionReflector {
        @Direct fun getSessionToken(): MediaSession.Token
        @Direct fun setFlags(flags: Int)
        @Direct fun setMetadata(metadata: MediaMetadata?)
        @Direct fun setQueue(queue: List<MediaSession.QueueItem>?)
    }

    companion object {
        internal fun link(token: MediaSession.Token): SessionLink? = link(ReflectionHelpers.getField<Any>(token, "mBinder"))

        internal fun link(binder: Any?): SessionLink? =
            if (binder != null && Proxy.isProxyClass(binder.javaClass)) Proxy.getInvocationHandler(binder) as? SessionLink else null
    }
}

/** A controller of a session; it holds what the session last published. */
@Implements(MediaController::class)
class HostMediaController : ShadowMediaController() {
    @Implementation
    override fun __constructor__(context: Context?, token: MediaSession.Token?) {
        super.__constructor__(context, token)
        val controller = ReflectionHelpers.getField<MediaController>(this, "realMediaController")
        controllers.add(WeakReference(controller))
        HostMediaSession.link(ReflectionHelpers.getField<Any>(controller, "mSessionBinder"))?.let { setMetadata(it.metadata) }
    }

    companion object {
        private val controllers = mutableListOf<WeakReference<MediaController>>()

        internal fun of(link: Any): List<ShadowMediaController> = controllers.mapNotNull { it.get() }
            .filter { ReflectionHelpers.getField<Any>(it, "mSessionBinder") === link }
            .map { Shadow.extract(it) }
    }
}

/**
 * The service's end of a session: a controller's call (play(package), seekTo(package, position), ...)
 * goes to the session's callback stub as the service's call (onPlay(package, pid, uid), ...), and
 * sendCommand as onCommand; what the stub has no counterpart for goes where it went before.
 */
internal class SessionLink(session: MediaSession, private val before: Any) : InvocationHandler {
    private val session = WeakReference(session)
    var flags = 0L
    var metadata: MediaMetadata? = null
    var queue: List<MediaSession.QueueItem>? = null
    val proxy: Any = MediaController::class.java.getDeclaredField("mSessionBinder").type.let {
        Proxy.newProxyInstance(it.classLoader, arrayOf(it), this)
    }
    private val binder = Binder().apply { attachInterface(proxy as IInterface, "android.media.session.ISessionController") }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val given = args ?: emptyArray()
        when (method.name) {
            "asBinder" -> return binder
            "getFlags" -> return flags
            "getMetadata" -> return metadata
            "getQueue" -> return queue?.let { Class.forName("android.content.pm.ParceledListSlice").getConstructor(List::class.java).newInstance(it) }
            "equals" -> return proxy === given[0]
            "hashCode" -> return System.identityHashCode(proxy)
            "toString" -> return "SessionLink"
        }
        val name = if (method.name == "sendCommand") "onCommand" else "on" + method.name.replaceFirstChar { it.uppercase() }
        val stub = session.get()?.let { ReflectionHelpers.getField<Any>(it, "mCbStub") }
        val target = stub?.javaClass?.methods?.firstOrNull { it.name == name && it.parameterCount == given.size + 2 }
            ?: return method.invoke(before, *given)
        return target.invoke(stub, given[0], Process.myPid(), Process.myUid(), *given.copyOfRange(1, given.size))
    }
}

/**
 * A device's audio output plays in real time: Robolectric's takes all it is given at once and reports
 * it played, so an item would end as soon as it is loaded. Here the played position grows with the
 * time the track plays, up to what it was given.
 */
@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {
    private var played = 0L
    private var since = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val track = ReflectionHelpers.getField<AudioTrack>(this, "audioTrack")
        val now = System.nanoTime()
        val playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        if (since >= 0) played += (now - since) * track.sampleRate / 1_000_000_000L
        since = if (playing) now else -1L
        return minOf(played, super.getPlaybackHeadPosition().toLong()).toInt()
    }
}
