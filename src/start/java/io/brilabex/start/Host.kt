/*
 * The host's part, which Android and a device do and Robolectric does not: the device's
 * android_id, the stand-in backend on a loopback port that the settings point at, binding the
 * VPN stand-in's service, starting the activities that the app asks for, and running the main
 * looper. The start (AppStart) and the tests launch the app through it.
 */
package io.brilabex.start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import backend.BackendServer
import io.brilabex.GuardApp
import io.brilabex.R
import io.brilabex.SplashActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.strongswan.android.logic.VpnStateService

/**
 * The device id and the backend URLs are put in place before super.onCreate, so everything
 * GuardApp.onCreate starts already sees them.
 */
class HostApp : GuardApp() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, Host.ANDROID_ID)
        Host.startBackend()
        super.onCreate()
    }
}

object Host {
    /**
     * The tests compare the stored profile's device_token with this value.
     */
    const val ANDROID_ID = "5f3c9a1e7b2d4c60"
    private var backend: BackendServer? = null
    /**
     * This is 0 until the first start and then holds the port the server reported. stopBackend
     * keeps it, so a restart reuses the port and the URLs already in the system properties.
     */
    private var port = 0

    /** The VPN stand-in's service that bindService hands the app. */
    lateinit var vpn: VpnStateService
        private set

    /** Starts the stand-in backend (again on its first port) and points the settings at it. */
    fun startBackend() {
        // A second call while the server runs does nothing, so HostApp and the tests' @After can
        // both call it.
        if (backend != null) return
        backend = BackendServer(port).start().also {
            port = it.port
            // Both properties get the same URL, so both kinds of request go to one server.
            System.setProperty("brilabex.base_url", it.url)
            System.setProperty("brilabex.firebase_url", it.url)
        }
    }

    fun stopBackend() {
        backend?.stop()
        backend = null
    }

    /** Launches SplashActivity, as the launcher does. */
    fun launch(intent: Intent? = null): ActivityController<SplashActivity> {
        val app = RuntimeEnvironment.getApplication()
        // A fresh service is built per launch, and the app's bindService receives this instance's
        // binder. The tests then read the connection state through vpn.
        vpn = Robolectric.buildService(VpnStateService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnStateService::class.java), vpn.onBind(Intent())
        )
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
    }

    /** Runs the main looper with the clock moved on by the given time. */
    fun wait(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Runs the main looper until the condition holds (work of other threads lands on it). */
    fun idleUntil(condition: () -> Boolean): Boolean {
        // This allows at most 500 rounds with 10 ms sleeps, about five seconds of real time,
        // before returning false. The sleep gives other threads time to post their results to the
        // main looper.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Starts the activity that the app last asked for, as Android would; null when none. */
    fun startRequestedActivity(): Activity? {
        // nextStartedActivity removes the intent from the shadow's queue, so each requested start
        // is handled once.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The screen that the navigation shows. */
    fun screen(activity: FragmentActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            ?.childFragmentManager?.primaryNavigationFragment
}
