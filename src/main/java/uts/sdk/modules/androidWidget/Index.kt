/*
 * Passes task data to AlarmWidget's counterpart AppWidget and reads back pending completions,
 * building a new AppWidget from the application context on each call. Tasks go out as one JSON
 * string, and completions return as a JSON string parsed into a string array. The ByJs functions
 * delegate or convert.
 */
package uts.sdk.modules.androidWidget

import android.content.Context

import com.example.AppWidget

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

/**
 * 更新 Android 小组件任务数据
 */
fun updateWidgetTasks(title: String = "行动箱", tasks: UTSArray<WidgetTask>) {
	// The !! throws NullPointerException if no application context is available.
	val context = UTSAndroid.getAppContext()!!
	val appWidget = AppWidget()
	appWidget.updateTasks(context, title, JSON.stringify(tasks))
}

/**
 * 读取待同步的完成状态
 */
fun getPendingWidgetCompletions(): UTSArray<String> {
	val context = UTSAndroid.getAppContext()!!
	val appWidget = AppWidget()
	// The cast is unchecked, so the elements are not verified to be strings here.
	return JSON.parse(appWidget.getPendingCompletions(context)) as UTSArray<String>
}

/**
 * 清空待同步的完成状态
 */
fun clearPendingWidgetCompletions() {
	val context = UTSAndroid.getAppContext()!!
	val appWidget = AppWidget()
	appWidget.clearPendingCompletions(context)
}

// JS 调用入口：将 JSON 对象转换为 WidgetTask 后更新
fun updateWidgetTasksByJs(title: String = "行动箱", tasks: UTSArray<WidgetTaskJSONObject>) {
	// Copies each field by name. An unset id, content or category throws when it is read.
	updateWidgetTasks(title, tasks.map { task -> WidgetTask(task.id, task.content, task.category, task.state) })
}

fun getPendingWidgetCompletionsByJs(): UTSArray<String> {
	return getPendingWidgetCompletions()
}

fun clearPendingWidgetCompletionsByJs() {
	clearPendingWidgetCompletions()
}
