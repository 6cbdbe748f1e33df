/*
 * Schedules and cancels local notifications as AlarmManager broadcasts to a receiver class loaded
 * by name. The one-off and daily paths each set a fixed action and use the notification ID as the
 * PendingIntent request code. Cancelling rebuilds an Intent with the same action and request code
 * so the system can match the existing PendingIntent. Daily alarms also carry hour and minute
 * extras. The ByJs functions delegate unchanged.
 */
package uts.sdk.modules.junNotification

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.toString

import java.util.Calendar

/**
 * 延时通知
 * @param title - 通知标题
 * @param content - 通知内容
 * @param dateMillis - 触发时间的毫秒值
 * @param notificationId - 通知的唯一 ID
 */
fun showDelayedNotification(
  title: String,
  content: String,
  dateMillis: Number,
  notificationId: Number,
) {
  val context = UTSAndroid.getAppContext()!!

  // ClassNotFoundException is not caught here and propagates to the caller, unlike in
  // cancelNotification.
  val receiverClass = Class.forName("io.dcloud.uts.android.AlarmReceiver")
  val intent = Intent(context, receiverClass)

  // ⚠️ 必须保证这个 Action 和删除/点击时传的 action 一致，否则删不掉
  intent.setAction("UTS_NOTIFICATION_ACTION")

  // 接收所有通知参数
  intent.putExtra("title", title)
  intent.putExtra("content", content)
  // toInt truncates fractional IDs (7.9 becomes 7). The same conversion feeds the request code, so
  // the extra and the code always agree.
  intent.putExtra("notificationId", notificationId.toInt())

  // With FLAG_UPDATE_CURRENT, calling again with the same ID and action reuses this PendingIntent
  // with the new extras. Setting the alarm again then replaces the earlier alarm instead of adding
  // a second one.
  val pendingIntent = PendingIntent.getBroadcast(
    context,
    notificationId.toInt(),
    intent,
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  )
  val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

  // 现代 Android (API 23+) 推荐使用 setExactAndAllowWhileIdle 更稳定精准
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    // dateMillis is wall-clock epoch milliseconds because the alarm type is RTC_WAKEUP. A time
    // already in the past fires right away.
    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateMillis.toLong(), pendingIntent)
  } else {
    alarmManager.setExact(AlarmManager.RTC_WAKEUP, dateMillis.toLong(), pendingIntent)
  }
}

/**
 * 每日通知
 * @param notificationId - 通知的唯一 ID
 * @param title - 通知标题
 * @param content - 通知内容
 * @param hour - 通知的时
 * @param minute - 通知的分
 */
fun showDailyNotification(
  notificationId: Number,
  title: String,
  content: String,
  hour: Number,
  minute: Number,
) {
  val context = UTSAndroid.getAppContext()!!
  val requestCode = notificationId.toInt()


  // 构造 Intent，指向 AlarmReceiver
  val receiverClass = Class.forName("io.dcloud.uts.android.AlarmReceiver")
  val intent = Intent(context, receiverClass)
  // This action differs from the one-off path, so a daily alarm and a one-off alarm with the same
  // ID are separate PendingIntents.
  intent.setAction("DAILY_REMINDER_ACTION")

  // 将所有通知参数都放入 Intent 中，供 AlarmReceiver 接收和解析
  intent.putExtra("title", title)
  intent.putExtra("content", content)
  intent.putExtra("notificationId", requestCode)

  // 注意：由于 AlarmManager 只接收时间戳，我们需要存储时间信息以便 Receiver 再次设置闹钟
  intent.putExtra("hour", hour.toInt())
  intent.putExtra("minute", minute.toInt())

  // 创建 PendingIntent，用于 AlarmManager 调度
  val pendingIntent = PendingIntent.getBroadcast(
    context,
    requestCode, // 使用唯一的 ID 作为 PendingIntent 的 requestCode
    intent,
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  )

  // 获取下次触发的时间戳
  val calendar = Calendar.getInstance()
  // The calendar starts at the current local time, and only the time-of-day fields are replaced,
  // so the date stays today. For example, at 09:30 with hour 8 and minute 0 the result is 08:00
  // today, which has passed, so it becomes 08:00 tomorrow.
  calendar.set(Calendar.HOUR_OF_DAY, hour.toInt())
  calendar.set(Calendar.MINUTE, minute.toInt())
  calendar.set(Calendar.SECOND, 0)
  calendar.set(Calendar.MILLISECOND, 0)

  // 如果设定的时间已过，就设为明天触发
  if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
    // Because the test is <=, a time exactly equal to now also moves to tomorrow.
    calendar.add(Calendar.DAY_OF_YEAR, 1)
  }

  // 使用 AlarmManager 调度闹钟
  val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    // API 23+ 使用 setExactAndAllowWhileIdle 确保在深度睡眠时也能唤醒
    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent)
  } else {
    // 低版本使用 setExact
    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent)
  }
}

/*
取消通知
 */
// 每日通知使用 DAILY_REMINDER_ACTION 创建，取消时需使用相同的 Action
fun cancelDailyNotification(id: Number) {
  // Wrapping the single ID in an array sends cancelNotification down its array branch.
  cancelNotification(_uA(id), "DAILY_REMINDER_ACTION")
}


// 支持取消 List<number> 或单个 number
fun cancelNotification(notificationIds: Any, NOTIFICATION_ACTION: String = "UTS_NOTIFICATION_ACTION") {
  val context = UTSAndroid.getAppContext()!!
  // A value that is neither an array nor a Number throws ClassCastException here, outside both try
  // blocks.
  val idsToCancel: UTSArray<Number> =
    if (UTSArray.isArray(notificationIds)) notificationIds as UTSArray<Number>
    else _uA(notificationIds as Number)
  // 【调试】打印要取消的通知 ID 列表
  console.log("准备取消的通知ID列表:", idsToCancel)
  val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
  val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  try {
    val receiverClass = Class.forName("io.dcloud.uts.android.AlarmReceiver")

    // 遍历要取消的 ID
    for (id in idsToCancel) {
      // The inner try logs a failing ID and lets the loop continue with the remaining IDs.
      try {
        // 1. 重建 Intent
        val deleteIntent = Intent(context, receiverClass)
        // Matching compares action and component but ignores extras, so only the action has to
        // equal the one used when scheduling.
        deleteIntent.setAction(NOTIFICATION_ACTION)
        console.log(NOTIFICATION_ACTION)

        // 2. 重建 PendingIntent (必须使用相同的参数)
        val existingPendingIntent = PendingIntent.getBroadcast(
          context,
          id.toInt(), // 确保 ID 是 Int 用于 PendingIntent
          deleteIntent,
          PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE   // 仅查找已存在的 PendingIntent
        )

        // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists,
        // instead of creating one.
        if (existingPendingIntent != null) {
          alarmManager.cancel(existingPendingIntent)
          // PendingIntent 也需要取消，释放系统资源
          existingPendingIntent.cancel()
          console.log("成功取消Alarm定时任务 ID:", id.toInt())
        } else {
          console.log("未找到对应的PendingIntent ID:", id.toInt())
        }
        // This runs whether or not an alarm was found, removing any posted notification with this
        // integer ID.
        notificationManager.cancel(id.toInt())

      } catch (e: Throwable) {
        // 捕获单个通知取消失败的异常
        console.error("取消单个通知失败 ID:${id.toString(10)}", e)
      }
    }

  } catch (e: Throwable) {
    console.error("初始化取消操作失败:", e)
  }
}

// 以下为 JS 调用入口
fun showDelayedNotificationByJs(
  title: String,
  content: String,
  dateMillis: Number,
  notificationId: Number,
) {
  showDelayedNotification(title, content, dateMillis, notificationId)
}

fun showDailyNotificationByJs(
  notificationId: Number,
  title: String,
  content: String,
  hour: Number,
  minute: Number,
) {
  showDailyNotification(notificationId, title, content, hour, minute)
}

fun cancelDailyNotificationByJs(id: Number) {
  cancelDailyNotification(id)
}

/**
 * The default action matches only one-off alarms. Daily alarms need "DAILY_REMINDER_ACTION" passed
 * here, or cancelDailyNotificationByJs.
 */
fun cancelNotificationByJs(notificationIds: Any, NOTIFICATION_ACTION: String = "UTS_NOTIFICATION_ACTION") {
  cancelNotification(notificationIds, NOTIFICATION_ACTION)
}
