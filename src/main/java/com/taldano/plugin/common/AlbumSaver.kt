/*
 * Copies one file into a public Pictures album and queues a media scan of the copy. save never
 * throws: it returns either the copy's path or the caught exception in a SaveResult.
 */
package com.taldano.plugin.common

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment

import java.io.File

/** Copies the file into the album under Pictures and hands the copy to the media scanner. */
class AlbumSaver(
  private val context: Context,
  private val albumName: String?,
  private val filePath: String?) {

  fun save(): SaveResult {
    try {
      // A null filePath throws here, and a missing source makes copyTo throw; both come back as a
      // failed SaveResult.
      val source = File(filePath!!)
      val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
      // A null albumName saves straight into Pictures; an existing file of the same name is
      // overwritten.
      val album = albumName?.let { File(pictures, it) } ?: pictures
      album.mkdirs()
      val saved = source.copyTo(File(album, source.name), true)
      MediaScannerConnection.scanFile(context, arrayOf(saved.path), null, null)
      return SaveResult(saved.path)
    } catch (e: Exception) {
      return SaveResult(e)
    }
  }

  /**
   * success is true exactly when savedPath is non-null; exception is set only on failure.
   */
  class SaveResult {

    val success: Boolean

    val savedPath: String?

    val exception: Exception?

    constructor(savedPath: String) {
      this.success = true
      this.savedPath = savedPath
      this.exception = null
    }

    constructor(exception: Exception?) {
      this.success = false
      this.savedPath = null
      this.exception = exception
    }

  }

}
