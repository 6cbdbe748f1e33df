package com.example

import android.content.Intent
import android.widget.RemoteViewsService

/** Serves the widget list's rows, which AppWidget points widget_list at. */
class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        WidgetRemoteViewsFactory(applicationContext)
}
