/*
 * Supplies the rows of the widget list. On each data change it has the provider reload the stored
 * tasks into the shared taskList and takes a snapshot of it. It then builds one row per task,
 * whose check control carries that task's id and category.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

class WidgetRemoteViewsFactory(private val context: Context):
    RemoteViewsService.RemoteViewsFactory {

    private var tasks = listOf<WidgetTask>()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        // Loads taskList from the stored tasks, as in a new process it stays empty until a widget
        // update runs. With no widget ids, onUpdate draws no widget.
        AppWidget().onUpdate(context, AppWidgetManager.getInstance(context), IntArray(0))
        tasks = AppWidget.taskList
    }

    override fun onDestroy() {
        tasks = emptyList()
    }

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount(): Int = tasks.size

    /**
     * The fill-in extras merge into the provider's mutable template, so tapping the check sends
     * ACTION_COMPLETE_TASK with this task's id and category to the completion receiver.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val task = tasks[position]

        return RemoteViews(
            context.packageName,
            context.resources.getIdentifier("widget_item", "layout", context.packageName)
        ).apply {
            // 任务文本
            setTextViewText(
                context.resources.getIdentifier("task_text", "id", context.packageName),
                task.content
            )
            // 点击填充 Intent
            val fillIntent = Intent().apply {
                putExtra(AppWidget.EXTRA_TASK_ID, task.id)
                putExtra(AppWidget.EXTRA_TASK_CATEGORY, task.category)
            }
            setOnClickFillInIntent(
                context.resources.getIdentifier("task_check", "id", context.packageName),
                fillIntent
            )
        }
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount() = 1     // 单一布局类型

    override fun hasStableIds() = false     // ID 即位置，不固定
}
