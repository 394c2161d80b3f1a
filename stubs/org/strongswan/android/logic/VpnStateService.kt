/*
 * Stand-in for the VPN engine's state service (org.strongswan.android), a device-level host that
 * is not rebuilt: no tunnel is made. Connecting resolves the gateway's host name off the main
 * thread, then is CONNECTED, or DISABLED with LOOKUP_FAILED when the name does not resolve.
 * Listeners are told of each change on the main thread.
 */
package org.strongswan.android.logic

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.concurrent.thread
import org.strongswan.android.data.VpnProfile

class VpnStateService : Service() {

    enum class State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    enum class ErrorState { NO_ERROR, AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE }

    interface VpnStateListener {
        fun stateChanged()
    }

    inner class LocalBinder : Binder() {
        val service: VpnStateService get() = this@VpnStateService
    }

    private val binder = LocalBinder()
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = LinkedHashSet<VpnStateListener>()
    private var profile: VpnProfile? = null

    var state = State.DISABLED
        private set
    var errorState = ErrorState.NO_ERROR
        private set

    override fun onBind(intent: Intent): IBinder = binder

    fun registerListener(listener: VpnStateListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: VpnStateListener) {
        listeners.remove(listener)
    }

    fun connect(profile: VpnProfile) {
        this.profile = profile
        setState(State.CONNECTING, ErrorState.NO_ERROR)
        thread(isDaemon = true) {
            val resolved = try {
                InetAddress.getByName(profile.gateway)
                true
            } catch (e: UnknownHostException) {
                false
            }
            handler.post {
                // A disconnect or another connect in the meantime wins.
                if (this.profile === profile && state == State.CONNECTING) {
                    if (resolved) setState(State.CONNECTED, ErrorState.NO_ERROR)
                    else setState(State.DISABLED, ErrorState.LOOKUP_FAILED)
                }
            }
        }
    }

    fun disconnect() {
        profile = null
        setState(State.DISCONNECTING, ErrorState.NO_ERROR)
        handler.post { setState(State.DISABLED, ErrorState.NO_ERROR) }
    }

    private fun setState(state: State, errorState: ErrorState) {
        this.state = state
        this.errorState = errorState
        handler.post { listeners.toList().forEach { it.stateChanged() } }
    }
}
