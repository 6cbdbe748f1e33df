/*
 * Holds one task row as parsed from the stored task JSON.
 */
package com.example

data class WidgetTask(
    val id: String,
    val content: String,
    val category: String,
    val state: Boolean
)
