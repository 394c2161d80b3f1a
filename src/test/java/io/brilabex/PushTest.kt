/*
 * Checks the push notifications that the app's start schedules. A three-hour repeating alarm aimed
 * at PushReceiver posts a notification at noon and none late at night. Each notification opens
 * SplashActivity with its own push id. Delivery is simulated by firing the alarm's PendingIntent
 * and running the main looper, with the default time zone shifted so that the local hour is the
 * wanted one.
 */
package io.brilabex

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import io.brilabex.data.PUSH_ID_EXTRA
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val context = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** Delivers the start's alarm, as Android does, in a time zone where it is the given hour. */
    private fun deliverAlarmAt(hour: Int) {
        // Finds the GMT offset that turns the current UTC hour into the wanted local hour, folded
        // into -12..+11, and leaves the minutes as they are. For hour 12 at 20:00 UTC: floorMod(12
        // - 20 + 12, 24) - 12 = -8, so GMT-8, where it is 12:00.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(Math.floorMod(hour - utcHour + 12, 24) - 12)))
        // single() requires exactly the one alarm that was set at start.
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun restoreTimeZone() = TimeZone.setDefault(null)

    @Test
    fun theStartSetsTheRepeatingAlarm() {
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarm.interval)
        assertEquals(PushReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun atNoonANotificationIsPostedThatOpensTheApp() {
        deliverAlarmAt(12)
        val notification = notifications.single()
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        val id = tap.getIntExtra(PUSH_ID_EXTRA, -1)
        // Push ids run from 1 to 10, and each has its own push_<id>_title string.
        assertTrue(id in 1..10)
        // The title is push id's title, its argument filled in.
        val template = context.getString(context.resources.getIdentifier("push_${id}_title", "string", context.packageName))
        val title = notification.extras.getString("android.title")!!
        // The template is split at %1$s or %1$d, each piece is escaped and the pieces are joined
        // with .+. So the title must be the template with non-empty text where the placeholder
        // was.
        assertTrue(title, Regex(template.split(Regex("%1\\$[sd]")).joinToString(".+") { Regex.escape(it) }).matches(title))
    }

    @Test
    fun eachNotificationOpensTheAppWithItsOwnPushId() {
        showNotification("First", "", 1, context)
        val first = notifications.single()
        showNotification("Second", "", 2, context)
        // Both notifications stay posted, and each keeps in its tap intent the push id it was
        // shown with.
        val second = notifications.first { it !== first }
        assertEquals(listOf(1, 2), listOf(first, second).map {
            shadowOf(it.contentIntent).savedIntent.getIntExtra(PUSH_ID_EXTRA, -1)
        })
    }

    @Test
    fun lateAtNightNothingIsPosted() {
        deliverAlarmAt(23)
        assertEquals(0, notifications.size)
    }

    @Test
    fun templatedStringsComeBackFilled() {
        val filled = listOf(R.string.push_3_title, R.string.push_3_message, R.string.push_4_title, R.string.push_5_message)
            .map { PushReceiver.getString(it, context) }
        // No placeholder is left. push_3_title names one of these countries, and push_5_message
        // holds two digits, a dot and more digits.
        filled.forEach { assertTrue(it, "%1$" !in it) }
        assertTrue(filled[0], listOf("United Kingdom", "Germany", "Singapore", "Australia", "Netherlands", "United States", "Japan").any { it in filled[0] })
        assertTrue(filled[3], Regex("\\d\\d\\.\\d+").containsMatchIn(filled[3]))
    }
}
