/*
 * Robolectric tests that drive the widget module through its JS entry points and through
 * broadcasts, then check what the widget shows and what is left in shared preferences. A test
 * places widgets with place(), pushes or stores tasks, then reads the header with title() and the
 * list rows with rowTexts(). rowTexts() fills the list from WidgetService itself. complete() sends
 * the broadcast that a row's check sends, and the tests read the recorded completions back from
 * the PENDING_KEY set.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import io.dcloud.PandoraEntry
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * The module keeps its title, its task JSON and its pending completions in these preferences,
     * so tests read and write them here directly.
     */
    private val prefs = context.getSharedPreferences(AppWidget.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Resource ids are found by name at run time; getIdentifier returns 0 for an unknown name, and
     * the findViewById calls then give null and fail at the !!.
     */
    private fun id(name: String) = context.resources.getIdentifier(name, "id", context.packageName)

    /**
     * Returns the new widget id; test 148 checks that a placed widget already shows the default
     * title.
     */
    private fun place() =
        widgets.createWidget(AppWidget::class.java, context.resources.getIdentifier("widget_layout", "layout", context.packageName))

    /**
     * getViewFor gives the view tree built from the provider's latest RemoteViews, so this reads
     * the header as last drawn.
     */
    private fun title(widgetId: Int) = widgets.getViewFor(widgetId).findViewById<TextView>(id("widget_title"))!!.text.toString()

    /**
     * Builds the object that the JS side passes in, with the same three fields as the stored JSON;
     * category defaults to "now".
     */
    private fun task(id: String, content: String, category: String = "now") =
        WidgetTaskJSONObject().apply { this.id = id; this.content = content; this.category = category }

    /** Fills the widget's list from WidgetService as the launcher does, so its rows can be tapped. */
    private fun rows(widgetId: Int): ListView {
        val factory = Robolectric.setupService(WidgetService::class.java).onGetViewFactory(Intent())
        // The factory loads its tasks here, and count and getViewAt depend on it, so this call
        // must come first, as it does in the launcher.
        factory.onDataSetChanged()
        val list = widgets.getViewFor(widgetId).findViewById<ListView>(id("widget_list"))!!
        // The shadow widget does not bind the list to its service, so the test gives the ListView
        // an adapter that asks the factory, as the launcher would.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = factory.getItemId(position)
            // The flag makes RemoteViews apply each row as a list item, as it would inside the
            // launcher's list, so that tapping a row's check acts as it would there.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                factory.getViewAt(position).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, parent)
        }
        // ListView creates no children until it is measured and laid out. A bare 1000 is an
        // UNSPECIFIED measure spec, and the layout then gives the list 1000 pixels.
        list.measure(1000, 1000)
        list.layout(0, 0, 1000, 1000)
        return list
    }

    /**
     * Reads only the children that were laid out, so it sees only as many rows as fit in the
     * 1000-pixel list.
     */
    private fun rowTexts(widgetId: Int) = rows(widgetId).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id("task_text"))!!.text.toString() }
    }

    /**
     * The action can be overridden, and a null id or category is still put as an extra, so tests
     * can send malformed completions.
     */
    private fun complete(taskId: String?, category: String?, action: String = AppWidget.ACTION_COMPLETE_TASK) {
        context.sendBroadcast(Intent(context, WidgetCompletionReceiver::class.java).setAction(action)
            .putExtra(AppWidget.EXTRA_TASK_ID, taskId).putExtra(AppWidget.EXTRA_TASK_CATEGORY, category))
        // The broadcast is delivered on the main looper, and idle() runs the receiver before the
        // test checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pushedTasksShowOnEveryWidget() {
        val ids = listOf(place(), place())
        // The two tasks are in different categories, and the header counts both: "Today (2)".
        updateWidgetTasksByJs("Today", _uA(task("t1", "Buy milk"), task("t2", "Call Ann", "later")))

        for (widgetId in ids) {
            assertEquals("Today (2)", title(widgetId))
            assertEquals(listOf("Buy milk", "Call Ann"), rowTexts(widgetId))
        }
    }

    @Test
    fun launcherUpdateDrawsStoredTasks() {
        val widgetId = place()
        assertTrue(title(widgetId).startsWith("行动箱 ("))

        // Writes the stored format directly: a JSON array of objects with id, content and
        // category. apply() makes the values readable at once.
        prefs.edit().putString(AppWidget.TITLE_KEY, "Stored")
            .putString(AppWidget.TASKS_KEY, """[{"id":"a","content":"Read","category":"now"}]""").apply()
        // Plays the launcher's update broadcast, which reaches AppWidget by its package and action
        // and names the widget to redraw.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Stored (1)", title(widgetId))
        assertEquals(listOf("Read"), rowTexts(widgetId))
    }

    @Test
    fun listInANewProcessShowsStoredTasks() {
        val widgetId = place()
        prefs.edit().putString(AppWidget.TASKS_KEY, """[{"id":"a","content":"Read","category":"now"}]""").apply()
        // A new process starts with the shared list empty, and the launcher binds the list service alone.
        AppWidget::class.java.getDeclaredField("taskList").apply { isAccessible = true }.set(null, emptyList<WidgetTask>())

        // The factory must fall back to the JSON in preferences when the shared list is empty.
        assertEquals(listOf("Read"), rowTexts(widgetId))
    }

    @Test
    fun tappingACheckCompletesThatTask() {
        val widgetId = place()
        updateWidgetTasksByJs("Today", _uA(task("t1", "Buy milk"), task("t2", "Call Ann", "later")))

        // Row 1 is the second task, t2 in category "later".
        rows(widgetId).getChildAt(1).findViewById<View>(id("task_check"))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // A completion is recorded as "category|id". The task leaves the list and the count drops
        // from 2 to 1.
        assertEquals(setOf("later|t2"), prefs.getStringSet(AppWidget.PENDING_KEY, null))
        assertEquals("Today (1)", title(widgetId))
        assertEquals(listOf("Buy milk"), rowTexts(widgetId))
    }

    @Test
    fun pendingCompletionsAreReadThenCleared() {
        complete("t1", "now")
        complete("t2", "later")

        // The set keeps no order, so the result is compared as a set.
        assertEquals(setOf("now|t1", "later|t2"), getPendingWidgetCompletionsByJs().toSet())
        clearPendingWidgetCompletionsByJs()
        // After clearing, the result is an empty list, not null.
        assertEquals(emptyList<String>(), getPendingWidgetCompletionsByJs())
    }

    @Test
    fun tappingTheWidgetOpensTheApp() {
        val widgetId = place()
        // Clicking the root view fires the PendingIntent that the widget set on it, and the shadow
        // records the started activity.
        widgets.getViewFor(widgetId).performClick()

        val started = shadowOf(context).nextStartedActivity
        assertEquals(PandoraEntry::class.java.name, started.component!!.className)
        assertEquals("TaskWidget", started.getStringExtra("WidgetType"))
        // The default of -1 makes a missing extra fail the check.
        assertEquals(widgetId, started.getIntExtra("widgetId", -1))
    }

    @Test
    fun malformedTasksLeaveStoredDataAndWidgetAlone() {
        val widgetId = place()
        updateWidgetTasksByJs("Today", _uA(task("t1", "Buy milk")))

        // Invalid JSON must change nothing, the title included, although the title itself is
        // valid.
        AppWidget().updateTasks(context, "Broken", "{not json")

        assertEquals("Today", prefs.getString(AppWidget.TITLE_KEY, null))
        assertEquals("Today (1)", title(widgetId))
        assertEquals(listOf("Buy milk"), rowTexts(widgetId))
    }

    @Test
    fun completionReceiverChecksActionExtrasAndBothKeys() {
        val widgetId = place()
        updateWidgetTasksByJs("Today", _uA(task("t1", "Buy milk")))

        // A wrong action and a missing category each record nothing, and since nothing was ever
        // written, the pending set is still null.
        complete("t1", "now", action = "other")
        complete("t1", null)
        assertEquals(null, prefs.getStringSet(AppWidget.PENDING_KEY, null))

        // Same id, other category: recorded, but the task stays.
        complete("t1", "later")
        assertEquals(setOf("later|t1"), prefs.getStringSet(AppWidget.PENDING_KEY, null))
        // The completion under "later" does not match t1's stored category "now", so the row
        // stays.
        assertEquals(listOf("Buy milk"), rowTexts(widgetId))
    }
}
