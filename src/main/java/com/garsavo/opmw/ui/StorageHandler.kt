/*
 * Streams files from /storage: the route's "name" is URL-decoded, canonicalized, and returned only
 * if it resolves inside /storage, otherwise an empty 404.
 */
package com.garsavo.opmw.ui

import android.net.Uri
import com.garsavo.opmw.util.Logger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import org.http4k.core.ContentType
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.core.with
import org.http4k.lens.Header
import org.http4k.routing.path

internal object StorageHandler : (Request) -> Response {

    override fun invoke(req: Request): Response {
        val filename = req.path("name")
        // Icon requests are refused before any filesystem access.
        if (filename != null && filename.endsWith(".ico")) {
            return Response(Status.NOT_FOUND).body("")
        }

        return try {
            val base = File("/storage").canonicalFile
            val file = File(Uri.decode("/storage/" + filename)).canonicalFile
            // Canonical paths collapse "..", so "../etc/passwd" becomes /etc/passwd and fails this
            // prefix check; the added separator also rejects /storage itself and siblings like
            // /storageX.
            if (file.path.startsWith(base.path + File.separator) && file.exists()) {
                val fis = FileInputStream(file)
                // Only .svg gets an explicit content type.
                if (filename?.endsWith(".svg") == true) {
                    Response(Status.OK).with(Header.CONTENT_TYPE of ContentType.Text("image/svg+xml")).body(BufferedInputStream(fis, 64000), file.length())
                } else {
                    Response(Status.OK).body(BufferedInputStream(fis, 64000), file.length())
                }
            } else {
                Response(Status.NOT_FOUND).body("")
            }
        } catch (t: Throwable) {
            if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, t)
            Response(Status.NOT_FOUND).body("")
        }
    }
}
