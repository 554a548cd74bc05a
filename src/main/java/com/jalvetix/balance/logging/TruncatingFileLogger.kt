/*
 * Writes log calls of debug priority and above as timestamped lines to a file named current in the
 * app's logs folder, and packs all logs into one zip archive for sharing. Each write goes through
 * the synchronized writeLine, which first calls rotateIfNeeded. Once the file reaches 1 MiB it is
 * renamed with a timestamped name, and a background thread gzips it, trims the compressed files to
 * 20 MiB and deletes leftover text files. getShareUri gzips the live file, zips it with the older
 * compressed files into logs.dat and returns a FileProvider URI for that archive, which the next
 * instance deletes when it is created.
 */
package com.jalvetix.balance.logging

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.core.content.FileProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import timber.log.Timber

/**
 * reportToCrashlytics only decides how a failed rotation rename is reported: to Crashlytics when
 * true, to logcat otherwise.
 */
@SuppressLint("LogNotTimber")
class TruncatingFileLogger(private val appContext: Context, private val reportToCrashlytics: Boolean) : Timber.Tree() {

  private val fileProviderAuthority = "com.jalvetix.balance.provider"
  private val logDir = File(appContext.filesDir, "logs").also { if (!it.exists()) it.mkdirs() }
  /**
   * Reassigned only in rotateIfNeeded, and always to the same logs/current path, so after a failed
   * rename it is still the oversized file.
   */
  private var currentFile = File(logDir, "current")

  /**
   * Wall-clock and elapsed-realtime readings are taken together here, so currentTimeMillis can add
   * elapsed time to the first and stay monotonic if the device clock changes later.
   */
  private val startTimeMillis = System.currentTimeMillis()
  private val startElapsedMillis = SystemClock.elapsedRealtime()

  /**
   * Removes any archive left by an earlier getShareUri call.
   */
  init {
    deleteLegacyArchive()
  }

  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    // only log debug, info, warnings and errors
    if (priority < Log.DEBUG) {
      return
    }

    // A formatting or writing exception is caught and sent to logcat, so it does not reach the
    // caller.
    try {
      val timestamp = logTimestamp()
      val s = formatLine(timestamp, message, tag)
      // The stack trace becomes a second line with the same timestamp and tag, and both go out in
      // one synchronized write, so they stay together in one file.
      val t = if (t == null) "" else formatLine(timestamp, Log.getStackTraceString(t), tag)
      writeLine(s + t)
    } catch (e: Exception) {
      Log.e("TruncatingFileLogger", "Writing message '${message}' failed", e)
    }
  }

  private fun formatLine(timestamp: String, message: String, tag: String?): String {
    // A null tag is printed as the text null, giving "<timestamp> null: message".
    return String.format("%s %s: %s\n", timestamp, tag, message)
  }

  /**
   * Synchronized so that the size check, the rename and the append happen as one step per line,
   * and two threads cannot rotate the same file.
   */
  @Synchronized
  private fun writeLine(s: String) {
    val file = rotateIfNeeded()
    // The stream is opened and closed for each line, so the next length check sees every byte
    // written so far.
    FileOutputStream(file, /* append */ true).use { stream ->
      stream.write(s.toByteArray())
    }
  }

  private fun rotateIfNeeded(): File {
    // 1 * 1024 * 1024 = 1,048,576 bytes; the check runs before the append, so a rotated file can
    // end up slightly larger.
    val maxSize = 1 * 1024 * 1024

    // don't rotate if current file is small enough
    if (currentFile.length() < maxSize) {
      return currentFile
    }

    // give the last used file a new name
    val usedFile = File(logDir, newLogFileName())
    // If the rename fails, the file keeps its name and stays over the limit, so each later write
    // repeats this attempt and starts another thread.
    val success = currentFile.renameTo(usedFile)

    if (!success) {
      reportRenameFailure(currentFile, usedFile)
    }

    // compress the used file and prune compressed files above 20 MiB
    thread {
      try {
        // After a failed rename only compression is skipped; pruning and text-file clean-up still
        // run.
        if (success) {
          gzipFile(usedFile, File(logDir, "${usedFile.name}.gz"))
          Log.d("TruncatingFileLogger", "Delete ${usedFile.name}")
          usedFile.delete()
        }
        Log.d("TruncatingFileLogger", "Prune compressed files")
        // toList takes one snapshot, so the recursive first and drop walk the same oldest-first
        // list.
        pruneOldFiles(listCompressedFiles(logDir).toList().asSequence())
        Log.d("TruncatingFileLogger", "Delete all uncompressed logfiles")
        deleteUncompressedFiles(logDir)
      } catch (t: Throwable) {
        Log.e("TruncatingFileLogger", "Failed to compress log file", t)
      }
    }

    val newFile = File(logDir, "current")
    Log.d("TruncatingFileLogger", "Create new current file = ${currentFile.name}")
    currentFile = newFile
    return newFile
  }

  private fun gzipFile(input: File, output: File) {
    Log.d("TruncatingFileLogger", "Compressing ${input.name} to ${output.name}")
    input.inputStream().use { fileIn ->
      GZIPOutputStream(output.outputStream()).use { gzipOut ->
        fileIn.copyTo(gzipOut)
      }
    }
  }

  private fun listLogFiles(logDir: File): Sequence<File> {
    // ordering is important
    val files = logDir.listFiles() ?: return emptySequence()
    // Rotated names embed a yyyy-MM-dd_HH-mm-ss-SSS timestamp, so name order is oldest first;
    // current, current.gz and logs.dat lack the jalvetix prefix and are left out.
    return files.asSequence().sortedBy { it.name }.filter { JalvetixFileFilter.isJalvetixFile(it) }
  }

  fun getShareUri(): Uri {
    val zipOut = File(logDir, "logs.dat")

    val currentFileName = "current.gz"
    val currentCompressedFile = File(logDir, currentFileName)
    gzipFile(currentFile, currentCompressedFile)

    // gather all compressed files
    val files = listCompressedFiles(logDir).constrainOnce().toMutableList()
    if (currentCompressedFile.exists()) {
      files.add(currentCompressedFile)
    }

    ZipOutputStream(zipOut.outputStream()).use { zipFileStream ->
      files.forEach { sourceFile ->
        try {
          // A file that fails is skipped with a warning, and the remaining files are still
          // written.
          zipFileStream.putNextEntry(ZipEntry("logs/${sourceFile.name}"))
          sourceFile.inputStream().use { inputStream ->
            val length = inputStream.copyTo(zipFileStream)
            Log.d("TruncatingFileLogger", "Copied $length bytes from ${sourceFile.name} to output file")
          }
          zipFileStream.closeEntry()
        } catch (e: Exception) {
          Log.w("TruncatingFileLogger","Failed to write ${sourceFile.name} to zip archive.")
        }
      }
      zipFileStream.close()
    }

    // Only the temporary current.gz is removed; logs.dat stays for whoever reads the URI until the
    // next call overwrites it or a new instance deletes it.
    File(logDir, currentFileName).delete()
    return FileProvider.getUriForFile(appContext, fileProviderAuthority, zipOut)
  }

  private fun listCompressedFiles(logDir: File): Sequence<File> {
    return listLogFiles(logDir)
        .filter { GzipFileFilter.isGzip(it) }
  }

  private fun listUncompressedFiles(logDir: File): Sequence<File> {
    return listLogFiles(logDir)
        .filter { TextFileFilter.isTextFile(it) }
  }

  /**
   * While the summed length exceeds 20 MiB (20,971,520 bytes), it deletes the first, oldest file
   * and recurses on the rest; files of 8, 8 and 6 MiB total 22 MiB, so the first goes and the
   * remaining 14 MiB ends the recursion.
   */
  private fun pruneOldFiles(sequence: Sequence<File>) {
    val totalLength = sequence
        .map { FileLengthMapper.getLength(it) }
        .sum()

    if (totalLength > 20 * 1024 * 1024) {
      val file = sequence.first()
      Log.d("TruncatingFileLogger", "Prune ${file.name}")
      file.delete()
      pruneOldFiles(sequence.drop(1))
    }
  }

  /**
   * Deletes every rotated text file, including ones from earlier rotations that never got
   * compressed.
   */
  private fun deleteUncompressedFiles(logDir: File) {
    listUncompressedFiles(logDir)
        .forEach {
          Log.d("TruncatingFileLogger", "Delete uncompressed file ${it.name}")
          it.delete()
        }
  }

  private fun deleteLegacyArchive() = File(logDir, "logs.dat").delete()

  private fun newLogFileName(): String {
    val formattedDate = fileNameTimestamp()
    // Prefix "jalvetix" and suffix ".txt" are what the file filters match on; rename both together.
    return "jalvetix_%s.txt".format(formattedDate)
  }

  /**
   * The Crashlytics branch logs the message text and records a generic exception that refers to
   * the Logs tab.
   */
  private fun reportRenameFailure(currentFile: File, usedFile: File) {
    val e = "Failed to rename '${currentFile.name}' to '${usedFile.name}'"
    if (reportToCrashlytics) {
      val fc = FirebaseCrashlytics.getInstance()
      fc.log(e)
      fc.recordException(java.lang.Exception("See tab 'Logs' for more info."))
    } else {
      Log.w("TruncatingFileLogger", e)
    }
  }

  private fun logTimestamp() = formatDate("yyyy-MM-dd HH:mm:ss.SSS")

  private fun fileNameTimestamp() = formatDate("yyyy-MM-dd_HH-mm-ss-SSS")

  /**
   * A new formatter per call means no SimpleDateFormat is shared between threads; the device's
   * default time zone applies.
   */
  private fun formatDate(format: String): String {
    val sdf = SimpleDateFormat(format, Locale.ENGLISH)
    return sdf.format(currentTimeMillis())
  }

  private object FileLengthMapper {
    fun getLength(file: File): Long {
      return file.length()
    }
  }

  private object JalvetixFileFilter {
    fun isJalvetixFile(file: File): Boolean {
      return file.name.startsWith("jalvetix")
    }
  }

  private object GzipFileFilter {
    fun isGzip(file: File): Boolean {
      return file.name.endsWith(".gz")
    }
  }

  private object TextFileFilter {
    fun isTextFile(file: File): Boolean {
      return file.name.endsWith(".txt")
    }
  }

  private fun currentTimeMillis(): Long {
    // Example: started at wall time 1,000,000 with elapsed 500, then at elapsed 2,500 this returns
    // 1,002,000.
    return startTimeMillis + SystemClock.elapsedRealtime() - startElapsedMillis
  }
}

// The names the application uses for it: the log file tree and the archive it shares
typealias InAppLogTree = TruncatingFileLogger

/**
 * Does all of getShareUri's file and zip work on the calling thread.
 */
fun TruncatingFileLogger.getLogFileUri() = getShareUri()
