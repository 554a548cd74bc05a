/*
 * Runs shell commands in the app's data directory and parses du output into per-path disk usage.
 * execCommand returns the command's standard output as lines, or an empty list on any exception.
 * getDiskUsage builds on that output.
 */
package com.jalvetix.balance.util

import android.content.Context
import timber.log.Timber
import java.io.File

fun Context.execCommand(cmd: String): List<String> {
    return try {
        Timber.d("command: %s", cmd)
        // Relative paths in cmd resolve against the data directory. Only standard output is read,
        // until it closes.
        val process = Runtime.getRuntime().exec(arrayOf("/bin/sh", "-c", cmd), null, File(applicationInfo.dataDir))
        process.inputStream.bufferedReader().readLines()
    } catch (e: Exception) {
        Timber.e(e, "Failed to execute shell command")
        emptyList()
    }
}

fun Context.getDiskUsage(): List<Pair<String, Int>> = execCommand("du -sk databases files/logs").mapNotNull {
    try {
        val list = it.split(' ', '\t')
        // du prints the size and then the path, so 128 and databases give (databases, 128) in
        // kilobytes. A line without a number and a path is logged and dropped.
        Pair(list[1], list[0].toInt())
    } catch (e: Exception) {
        Timber.e(e, "Failed to get diskusage")
        null
    }
}

// The forms callers use with the context as an argument
@JvmName("execCommandIn")
fun execCommand(context: Context, cmd: String): List<String> = context.execCommand(cmd)

@JvmName("getDiskUsageOf")
fun getDiskUsage(context: Context): List<Pair<String, Int>> = context.getDiskUsage()
