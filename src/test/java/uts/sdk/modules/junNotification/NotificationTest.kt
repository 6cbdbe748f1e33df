/*
 * Robolectric tests for the notification module's JS entry points. They set alarms, find them by
 * the action of their saved intent, fire them through the alarm shadow and check the notifications
 * that AlarmReceiver posts. A one-shot notification uses the UTS_NOTIFICATION_ACTION action and a
 * daily one uses DAILY_REMINDER_ACTION. The alarm's request code is the notification id, so the
 * same id can hold one alarm of each kind. Daily times are built from the current clock, so the
 * tests check ranges rather than fixed instants.
 */
package uts.sdk.modules.junNotification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import io.dcloud.uts._uA
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * The action tells one-shot alarms from daily ones, even when both use the same id.
     */
    private fun alarmsFor(action: String) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    /**
     * The fired PendingIntent is delivered on the main looper, so idle() runs AlarmReceiver before
     * any check.
     */
    private fun fire(alarm: ScheduledAlarm) {
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertShown(id: Int, title: String, content: String) {
        // Notifications are looked up by the id that AlarmReceiver passed to notify().
        val extras = notifications.getNotification(id).extras
        assertEquals(title, extras.getString(Notification.EXTRA_TITLE))
        assertEquals(content, extras.getString(Notification.EXTRA_TEXT))
    }

    /** Hour and minute [minutes] from now. */
    private fun clock(minutes: Int) = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }
        .let { it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE) }

    @Test
    fun delayedNotificationFiresAtItsTimeAndReschedulingReplacesIt() {
        val at = System.currentTimeMillis() + 60_000
        showDelayedNotificationByJs("Old", "old", at, 7)
        // The same id 7 again: single() below proves that the second call replaced the first alarm
        // rather than adding one, and that it took the later time.
        showDelayedNotificationByJs("Tea", "Time for tea", at + 1000, 7)

        val alarm = alarmsFor("UTS_NOTIFICATION_ACTION").single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(at + 1000, alarm.triggerAtTime)
        fire(alarm)
        assertShown(7, "Tea", "Time for tea")
    }

    @Test
    fun dailyNotificationFiresAndIsSetAgain() {
        // Two minutes in the past, so the first alarm falls on the next day; firing it early still
        // runs the rescheduling path.
        val (hour, minute) = clock(-2)
        showDailyNotificationByJs(5, "Daily", "Stand up", hour, minute)

        fire(alarmsFor("DAILY_REMINDER_ACTION").single())
        assertShown(5, "Daily", "Stand up")
        // The rescheduled alarm replaces the fired one, so exactly one daily alarm remains, at the
        // same hour and minute and in the future.
        val next = alarmsFor("DAILY_REMINDER_ACTION").single()
        val at = Calendar.getInstance().apply { timeInMillis = next.triggerAtTime }
        assertEquals(hour to minute, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertTrue(next.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun dailyTimeGoesToTheNextOccurrence() {
        val now = System.currentTimeMillis()
        val (pastHour, pastMinute) = clock(-2)
        // Calls the function that AlarmReceiver itself calls when it reschedules.
        showDailyNotification(1, "Past", "", pastHour, pastMinute)
        val (soonHour, soonMinute) = clock(2)
        showDailyNotification(2, "Soon", "", soonHour, soonMinute)

        // The request code is the notification id, so id 1 picks out the "Past" alarm.
        val (past, soon) = alarmsFor("DAILY_REMINDER_ACTION").partition { shadowOf(it.operation).requestCode == 1 }
        // A time already passed today moves to tomorrow: more than 23 h (82,800,000 ms) ahead. The
        // margin allows for the dropped seconds.
        assertTrue(past.single().triggerAtTime > now + 23 * 3_600_000)
        // Two minutes ahead with the seconds dropped lands within about 1 to 2 minutes; the
        // 180,000 ms bound allows for that.
        assertTrue(soon.single().triggerAtTime in now..now + 180_000)
    }

    @Test
    fun cancelNotificationRemovesAlarmsAndShownNotifications() {
        val at = System.currentTimeMillis() + 60_000
        for (id in 1..3) showDelayedNotificationByJs("T$id", "C", at, id)
        // The daily alarm shares id 1 with a one-shot alarm, to show that cancelNotification
        // leaves it in place.
        showDailyNotificationByJs(1, "Daily", "C", 8, 0)
        // Only the one-shot alarm with id 1 is fired, so exactly one notification is showing.
        fire(alarmsFor("UTS_NOTIFICATION_ACTION").first { shadowOf(it.operation).requestCode == 1 })
        assertEquals(1, notifications.size())

        // A single id works as well as an array.
        cancelNotificationByJs(3)
        // 9 has no alarm: it is logged and the ids after it are still cancelled.
        cancelNotificationByJs(_uA(9, 1, 2))

        assertTrue(alarmsFor("UTS_NOTIFICATION_ACTION").isEmpty())
        assertEquals(0, notifications.size())
        // The daily alarm with id 1 survives, because cancelNotification only removes one-shot
        // alarms.
        assertEquals(1, alarmsFor("DAILY_REMINDER_ACTION").size)
    }

    @Test
    fun cancelDailyNotificationLeavesTheDelayedOneAlone() {
        showDelayedNotificationByJs("Once", "C", System.currentTimeMillis() + 60_000, 4)
        showDailyNotificationByJs(4, "Daily", "C", 8, 0)

        cancelDailyNotificationByJs(4)

        assertTrue(alarmsFor("DAILY_REMINDER_ACTION").isEmpty())
        // Only the daily alarm with id 4 goes; the one-shot alarm with the same id stays.
        assertEquals(1, alarmsFor("UTS_NOTIFICATION_ACTION").size)
    }
}
