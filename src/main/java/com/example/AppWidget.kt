/*
 * Home-screen widget provider that shows a titled task list and reports completions made in it.
 * updateTasks parses task JSON into the shared taskList, saves it with the title, then redraws.
 * onUpdate reloads both from preferences and gives each widget a title, list adapter, completion
 * template and root click. It then notifies the list so its factory re-reads taskList. The
 * completion receiver writes pending completions; getPendingCompletions returns them as a JSON
 * array and clearPendingCompletions empties them.
 */
package com.example

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import org.json.JSONArray

class AppWidget : AppWidgetProvider() {

    companion object {
        private const val WIDGET_TYPE = "TaskWidget"
        const val ACTION_COMPLETE_TASK = "com.example.WIDGET_COMPLETE_TASK"
        const val EXTRA_TASK_ID = "TASK_ID"
        const val EXTRA_TASK_CATEGORY = "CATEGORY"
        const val PREFS_NAME = "WidgetPrefs"
        const val TITLE_KEY = "TASK_TITLE"
        const val TASKS_KEY = "task_list"
        const val PENDING_KEY = "PENDING_COMPLETIONS"
        /**
         * Process-wide list that the list factory reads; only this class assigns it, and it stays
         * empty until a parse succeeds.
         */
        @JvmStatic
        var taskList: List<WidgetTask> = emptyList()
            private set
    }

    /** 外部更新数据接口 */
    fun updateTasks(context: Context, title: String, tasksJson: String) {
        try {
            // Parsing runs before anything is saved, so JSON that fails to parse goes to the catch
            // and leaves both taskList and the stored tasks unchanged.
            taskList = parseTasksJson(tasksJson)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
                putString(TITLE_KEY, title)
                putString(TASKS_KEY, tasksJson)
                apply()
            }
            updateAllWidgets(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 获取待处理的完成记录 */
    fun getPendingCompletions(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val pending = prefs.getStringSet(PENDING_KEY, emptySet()) ?: emptySet()
        // Each entry has the form category|taskId, so one entry now|42 gives ["now|42"]; set order
        // is not fixed, so the array order may vary.
        return JSONArray(pending.toList()).toString() // 返回 JSON 数组字符串
    }

    /** 清除已处理的完成记录 */
    fun clearPendingCompletions(context: Context) {
        // Removes the whole key, so any completion saved after the last getPendingCompletions call
        // is dropped as well.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(PENDING_KEY).apply()
    }

    /**
     * Builds one WidgetTask per array element and fills missing fields with defaults (category
     * now, state false); a non-array string or a non-object element throws, and no list is
     * returned.
     */
    private fun parseTasksJson(tasksJson: String): List<WidgetTask> {
        val tasks = mutableListOf<WidgetTask>()
        JSONArray(tasksJson).apply {
            for (i in 0 until length()) {
                getJSONObject(i).apply {
                    tasks.add(
                        WidgetTask(
                            id = optString("id", ""),
                            content = optString("content", ""),
                            category = optString("category", "now"),
                            state = optBoolean("state", false)
                        )
                    )
                }
            }
        }
        return tasks
    }

    private fun loadPreferences(context: Context): Pair<String?, String?> {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).run {
            // The title falls back to a fixed default; tasks stay null until first saved, which
            // onUpdate treats as no new data.
            getString(TITLE_KEY, "行动箱") to getString(TASKS_KEY, null)
        }
    }

    fun updateAllWidgets(context: Context) {
        AppWidgetManager.getInstance(context).let { manager ->
            val ids = manager.getAppWidgetIds(ComponentName(context, AppWidget::class.java))
            // With no widgets placed the id array is empty, so onUpdate only reloads taskList.
            onUpdate(context, manager, ids)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val (title, tasksJson) = loadPreferences(context)

        tasksJson?.let {
            try {
                // If parsing fails, the previous taskList is kept.
                taskList = parseTasksJson(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        appWidgetIds.forEach { widgetId ->
            val views = buildRemoteViews(context, title, widgetId)
            setupClickIntent(context, views, widgetId)
            appWidgetManager.apply {
                updateAppWidget(widgetId, views)
                // Makes the list host call the factory's onDataSetChanged, so rows are rebuilt
                // from the current taskList.
                notifyAppWidgetViewDataChanged(
                    widgetId,
                    context.resources.getIdentifier("widget_list", "id", context.packageName)
                )
            }
        }
    }

    private fun buildRemoteViews(context: Context, title: String?, widgetId: Int): RemoteViews {
        return RemoteViews(
            context.packageName,
            context.resources.getIdentifier("widget_layout", "layout", context.packageName)
        ).apply {
            setTextViewText(
                context.resources.getIdentifier("widget_title", "id", context.packageName),
                "${title ?: "行动箱"} (${taskList.size})"
            )

            val serviceIntent = Intent(context, WidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            }
            setRemoteAdapter(
                context.resources.getIdentifier("widget_list", "id", context.packageName),
                serviceIntent
            )

            val completionIntent = Intent(context, WidgetCompletionReceiver::class.java).apply {
                action = ACTION_COMPLETE_TASK
            }
            // Request code 0 with FLAG_UPDATE_CURRENT gives every widget one shared template; from
            // Android S on it must be mutable so each row's fill-in intent can add its task
            // extras.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, completionIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            setPendingIntentTemplate(
                context.resources.getIdentifier("widget_list", "id", context.packageName),
                pendingIntent
            )
        }
    }

    private fun setupClickIntent(context: Context, views: RemoteViews, widgetId: Int) {
        val intent = Intent(context, Class.forName("io.dcloud.PandoraEntry")).apply {
            putExtra("WidgetType", WIDGET_TYPE)
            putExtra("widgetId", widgetId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The widget id as request code keeps one intent per widget; intents that differ only in
        // extras would otherwise match one PendingIntent and overwrite each other.
        val pendingIntent = PendingIntent.getActivity(
            context,
            widgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(
            context.resources.getIdentifier("widget_root", "id", context.packageName),
            pendingIntent
        )
    }
}
