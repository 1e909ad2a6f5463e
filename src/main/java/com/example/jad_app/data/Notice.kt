/*
 * One account notice; toNotices fills each field with an empty string when absent.
 */
package com.example.jad_app.data

data class Notice(val id: String, val title: String, val message: String, val startsAt: String, val type: String)
