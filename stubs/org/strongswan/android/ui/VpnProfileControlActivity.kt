/*
 * Stand-in for the VPN engine's control activity (org.strongswan.android): START_PROFILE loads
 * the stored profile and has VpnStateService connect it, then finishes. The device's VPN
 * permission prompt is not rebuilt.
 */
package org.strongswan.android.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import java.util.UUID
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.logic.VpnStateService

/**
 * Any other action, a missing id or an unknown profile just finishes here, whereas strongSwan's
 * activity also handles a disconnect action.
 */
class VpnProfileControlActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra("org.strongswan.android.VPN_PROFILE_ID")
        if (intent.action != "org.strongswan.android.action.START_PROFILE" || id == null) return finish()
        val source = VpnProfileDataSource(this)
        source.open()
        val profile = source.getVpnProfile(UUID.fromString(id))
        source.close()
        if (profile == null) return finish()
        bindService(Intent(this, VpnStateService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                (service as VpnStateService.LocalBinder).service.connect(profile)
                unbindService(this)
                finish()
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
    }
}
