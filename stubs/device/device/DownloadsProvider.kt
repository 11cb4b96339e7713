// Stand-in for the phone's media store, whose Downloads collection Robolectric does not provide:
// a content provider for the "media" authority that keeps each inserted file under the app's cache
// and serves it back through its content uri. Registered by the host example and the tests.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class DownloadsProvider : ContentProvider() {
  private val rows = HashMap<Long, ContentValues>()
  private var nextId = 1L

  override fun onCreate() = true

  private fun fileFor(uri: Uri): File =
    File(context!!.cacheDir, "downloads").apply { mkdirs() }.resolve(ContentUris.parseId(uri).toString())

  @Synchronized
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val id = nextId++
    rows[id] = ContentValues(values ?: ContentValues())
    return ContentUris.withAppendedId(uri, id)
  }

  @Synchronized
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    val row = rows[ContentUris.parseId(uri)] ?: return 0
    if (values != null) row.putAll(values)
    return 1
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

  /**
   * Always null, unlike the platform media store, which answers a query with a cursor.
   */
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

  override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString("mime_type")

  /**
   * Deletes nothing and returns 0, where the media store removes the item.
   */
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
