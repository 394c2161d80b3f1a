/*
 * Stand-in for the VPN engine's profile (org.strongswan.android), which no registry serves.
 */
package org.strongswan.android.data

import java.util.UUID

class VpnProfile(val gateway: String?, var username: String?, var password: String?, val name: String?) {
    var uuid: UUID = UUID.randomUUID()
    private var flags = 0

    fun getFlags() = flags

    fun setFlags(flags: Int) {
        this.flags = flags
    }
}
