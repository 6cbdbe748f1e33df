/*
 * Handles a tap on a widget row's check control. It records the task as a pending completion,
 * removes it from the stored task list, then redraws every widget. It uses AppWidget's preferences
 * file and keys, so the app reads and clears the pending set through AppWidget.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONArray

class WidgetCompletionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("WidgetCompletion", "onReceive action=${intent.action}")

        if (intent.action != AppWidget.ACTION_COMPLETE_TASK) {
            Log.w("WidgetCompletion", "action mismatch, ignore")
            return
        }

        val taskId = intent.getStringExtra(AppWidget.EXTRA_TASK_ID)
        val category = intent.getStringExtra(AppWidget.EXTRA_TASK_CATEGORY)
        Log.d("WidgetCompletion", "taskId=$taskId category=$category")

        if (taskId.isNullOrEmpty() || category.isNullOrEmpty()) {
            Log.e("WidgetCompletion", "missing extras")
            return
        }

        // 1. 保存到 pending
        val prefs = context.getSharedPreferences(AppWidget.PREFS_NAME, Context.MODE_PRIVATE)
        // The set returned by preferences must not be changed in place, so it is copied before the
        // add.
        val pending = prefs.getStringSet(AppWidget.PENDING_KEY, mutableSetOf())?.toMutableSet()
            ?: mutableSetOf()
        // Because this is a set, repeated taps on one task store one entry.
        pending.add("$category|$taskId")
        prefs.edit().putStringSet(AppWidget.PENDING_KEY, pending).apply()
        Log.d("WidgetCompletion", "pending saved: $pending")

        // 2. 更新小组件列表（删除已完成项）
        val oldJson = prefs.getString(AppWidget.TASKS_KEY, null)
        if (oldJson != null) {
            try {
                val array = JSONArray(oldJson)
                val newArray = JSONArray()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val id = obj.optString("id", "")
                    val cat = obj.optString("category", "")
                    // A row is dropped only when both id and category match; a stored object with
                    // no category reads as empty and is kept, since category was checked to be
                    // non-empty.
                    if (!(id == taskId && cat == category)) newArray.put(obj)
                }
                // apply updates the in-memory preferences at once, so the redraw that follows
                // already reads the shortened list.
                prefs.edit().putString(AppWidget.TASKS_KEY, newArray.toString()).apply()
                Log.d("WidgetCompletion", "task removed from widget list")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 3. 刷新小组件列表
        AppWidget().updateAllWidgets(context)
    }
}
