/*
 * Handles a broadcast by picking one of ten push texts at random, filling any placeholders through
 * getString, and passing title, message and the push's number to showNotification only when the
 * local hour is between 11 and 21. getString draws a fresh country, number and percent on each
 * call, so the title and the message of one push are filled independently of each other.
 */
package io.brilabex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Calendar
import kotlin.random.Random

class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pushList = listOf(
            Triple(1, R.string.push_1_title, R.string.push_1_message),
            Triple(2, R.string.push_2_title, R.string.push_2_message),
            Triple(3, R.string.push_3_title, R.string.push_3_message),
            Triple(4, R.string.push_4_title, R.string.push_4_message),
            Triple(5, R.string.push_5_title, R.string.push_5_message),
            Triple(6, R.string.push_6_title, R.string.push_6_message),
            Triple(7, R.string.push_7_title, R.string.push_7_message),
            Triple(8, R.string.push_8_title, R.string.push_8_message),
            Triple(9, R.string.push_9_title, R.string.push_9_message),
            Triple(10, R.string.push_10_title, R.string.push_10_message)
        )
        // Each entry is equally likely, and its first element, from 1 to 10, goes to
        // showNotification as the push's number.
        val push = pushList.random()
        val title = getString(push.second, context)
        val text = getString(push.third, context)

        val calendar = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // The range is inclusive on the hour of day, so pushes show from 11:00 through 21:59; at
        // any other time the broadcast ends with nothing shown.
        if (hour in 11..21) {
            showNotification(title, text, push.first, context)
        }
    }

    companion object {
        // Fills the placeholders of the templated push strings with random values
        fun getString(resource: Int, context: Context): String {
            val country = listOf(
                "United Kingdom",
                "Germany",
                "Singapore",
                "Australia",
                "Netherlands",
                "United States",
                "Japan"
            ).random()
            val number = Random.nextInt(1, 9) // 1..8
            // The integer part is 15..59 and the fraction 0..98 with no zero padding, so a draw of
            // 42 and 7 gives "42.7".
            val percent = "${Random.nextInt(15, 60)}.${Random.nextInt(99)}"

            // Only these four resources take a format argument; all other ids are read as plain
            // strings, though all three random values are still drawn.
            return when (resource) {
                R.string.push_3_title -> context.getString(resource, country)
                R.string.push_3_message -> context.getString(resource, number)
                R.string.push_4_title -> context.getString(resource, number)
                R.string.push_5_message -> context.getString(resource, percent)
                else -> context.getString(resource)
            }
        }
    }
}
