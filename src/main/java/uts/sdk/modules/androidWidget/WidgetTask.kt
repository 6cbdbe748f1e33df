/*
 * A typed task record that updateWidgetTasks serializes. Every field is JsonNotNull, and state
 * defaults to false.
 */
package uts.sdk.modules.androidWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WidgetTask(
	@JsonNotNull
	var id: Any,
	@JsonNotNull
	var content: String,
	@JsonNotNull
	var category: String,
	@JsonNotNull
	var state: Boolean = false
) : UTSObject() {}
