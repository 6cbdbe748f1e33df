/*
 * The script-side task shape that updateWidgetTasksByJs reads field by field. Reading an unset
 * lateinit field throws.
 */
package uts.sdk.modules.androidWidget

import io.dcloud.uts.UTSJSONObject

open class WidgetTaskJSONObject : UTSJSONObject() {
    lateinit var id: Any
    lateinit var content: String
    lateinit var category: String
    var state: Boolean = false
}
