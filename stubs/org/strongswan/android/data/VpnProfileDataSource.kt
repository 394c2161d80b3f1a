/*
 * Stand-in for the VPN engine's profile store (org.strongswan.android): a small SQLite table.
 */
package org.strongswan.android.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/**
 * Keeps six columns at schema version 1 with an empty onUpgrade, whereas strongSwan's store holds
 * many more profile settings and migrates older databases; call open before any insert or query.
 */
class VpnProfileDataSource(context: Context) {
    private val helper = object : SQLiteOpenHelper(context, "strongswan.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE vpnprofile (_uuid TEXT PRIMARY KEY, name TEXT, gateway TEXT, " +
                    "username TEXT, password TEXT, flags INTEGER)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    private lateinit var db: SQLiteDatabase

    fun open() {
        db = helper.writableDatabase
    }

    fun close() = helper.close()

    fun insertProfile(profile: VpnProfile) {
        db.insert("vpnprofile", null, ContentValues().apply {
            put("_uuid", profile.uuid.toString())
            put("name", profile.name)
            put("gateway", profile.gateway)
            put("username", profile.username)
            put("password", profile.password)
            put("flags", profile.getFlags())
        })
    }

    fun getVpnProfile(uuid: UUID): VpnProfile? =
        db.query("vpnprofile", null, "_uuid = ?", arrayOf(uuid.toString()), null, null, null).use {
            if (!it.moveToFirst()) return null
            VpnProfile(
                it.getString(it.getColumnIndexOrThrow("gateway")),
                it.getString(it.getColumnIndexOrThrow("username")),
                it.getString(it.getColumnIndexOrThrow("password")),
                it.getString(it.getColumnIndexOrThrow("name"))
            ).apply {
                this.uuid = uuid
                setFlags(it.getInt(it.getColumnIndexOrThrow("flags")))
            }
        }
}
