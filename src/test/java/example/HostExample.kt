/*
 * Runs the widget and notification modules end to end in one Robolectric test and prints each step
 * instead of asserting. It pushes two tasks, prints the widget, completes one row by broadcast,
 * then reads and clears the pending completions. It then sets a one-shot and a daily notification,
 * fires every scheduled alarm and prints the notifications posted. Last, it cancels both and
 * prints what remains. Each broadcast or fired alarm runs only when the main looper is idled, so
 * every print comes after an idle.
 */
package example

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.example.AppWidget
import com.example.WidgetCompletionReceiver
import com.example.WidgetService
import io.dcloud.uts._uA
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.androidWidget.WidgetTaskJSONObject
import uts.sdk.modules.androidWidget.clearPendingWidgetCompletionsByJs
import uts.sdk.modules.androidWidget.getPendingWidgetCompletionsByJs
import uts.sdk.modules.androidWidget.updateWidgetTasksByJs
import uts.sdk.modules.junNotification.cancelDailyNotificationByJs
import uts.sdk.modules.junNotification.cancelNotificationByJs
import uts.sdk.modules.junNotification.showDailyNotificationByJs
import uts.sdk.modules.junNotification.showDelayedNotificationByJs

/**
 * Plays the host's part: calls the modules' JS entry points as a uni-app app would, delivers the
 * broadcasts that the launcher and the alarm service would, and prints what comes back.
 * Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The alarm and notification shadows let the example list scheduled alarms, fire them, and
     * read posted notifications without a real system service.
     */
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun id(name: String, type: String = "id") = context.resources.getIdentifier(name, type, context.packageName)

    private fun printWidget(widgetId: Int) {
        val title = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById<TextView>(id("widget_title"))!!
        println("widget title: ${title.text}")
        // A fresh factory loads the current tasks on onDataSetChanged, so the rows printed are
        // what a launcher would show now.
        val rows = Robolectric.setupService(WidgetService::class.java).onGetViewFactory(Intent())
        rows.onDataSetChanged()
        for (i in 0 until rows.count) {
            // The rows are applied with no parent just to read their text views.
            println("  row: " + rows.getViewAt(i).apply(context, null).findViewById<TextView>(id("task_text"))!!.text)
        }
    }

    private fun printAlarms() {
        // Each alarm is shown by its trigger time and by the action of the intent inside its
        // PendingIntent, which tells a one-shot alarm from a daily one.
        println("alarms set: " + alarms.scheduledAlarms.map { "${Date(it.triggerAtTime)} ${shadowOf(it.operation).savedIntent.action}" })
    }

    @Test
    fun run() {
        val widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(AppWidget::class.java, id("widget_layout", "layout"))
        val tasks = listOf("a" to "Buy milk", "b" to "Call Ann").map { (taskId, text) ->
            WidgetTaskJSONObject().apply { id = taskId; content = text; category = "now" }
        }
        // _uA takes varargs, so the list is spread into a UTSArray as the JS side would pass it.
        updateWidgetTasksByJs("Today", _uA(*tasks.toTypedArray()))
        printWidget(widgetId)

        // The fill-in intent of row "a" merged into the list's completion template.
        context.sendBroadcast(Intent(context, WidgetCompletionReceiver::class.java).setAction(AppWidget.ACTION_COMPLETE_TASK)
            .putExtra(AppWidget.EXTRA_TASK_ID, "a").putExtra(AppWidget.EXTRA_TASK_CATEGORY, "now"))
        // Runs the completion receiver before the widget is printed again.
        shadowOf(Looper.getMainLooper()).idle()
        println("after tapping row a:")
        printWidget(widgetId)
        // Expected to print one entry, "now|a", and an empty list after the clear.
        println("pending completions: ${getPendingWidgetCompletionsByJs()}")
        clearPendingWidgetCompletionsByJs()
        println("pending after clear: ${getPendingWidgetCompletionsByJs()}")

        // A one-shot notification with id 1, due 60,000 ms (one minute) from now.
        showDelayedNotificationByJs("Tea", "Time for tea", System.currentTimeMillis() + 60_000, 1)
        // A daily notification with id 2 at 09:30; its alarm goes to the next 09:30 that is still
        // ahead.
        showDailyNotificationByJs(2, "Daily", "Stand up", 9, 30)
        printAlarms()
        // fireAlarm sends each alarm's PendingIntent, and idling runs AlarmReceiver. The receiver
        // posts the notification and, for the daily one, sets the next day's alarm.
        alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
        shadowOf(Looper.getMainLooper()).idle()
        for (n in notifications.allNotifications) {
            println("notification shown: ${n.extras.getString(Notification.EXTRA_TITLE)} / ${n.extras.getString(Notification.EXTRA_TEXT)}")
        }
        println("after firing:")
        printAlarms()

        // Takes an array of ids; the daily alarm is cancelled separately by its own call.
        cancelNotificationByJs(_uA(1))
        cancelDailyNotificationByJs(2)
        println("after cancelling:")
        printAlarms()
        // Cancelling also removes notifications already shown.
        println("notifications left: ${notifications.size()}")
    }
}
