/*
 * Stand-in for the country-flag library (com.blongho.country_data), which no registry serves:
 * every country gets the same plain flag placeholder.
 */
package com.blongho.country_data

import android.content.Context
import io.brilabex.R

object World {
    fun init(context: Context) {}

    /**
     * The code is ignored here, unlike the library, which gives the flag of that country.
     */
    fun getFlagOf(isoCode: String?) = R.drawable.flag_placeholder
}
