package com.garsavo.opmw.ui

import android.net.Uri
import com.garsavo.opmw.util.Logger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.routing.path

internal object StorageHandler : Function1<Request, Response> {
    override fun invoke(req: Request): Response {
        val filename = req.path("name")
        // Requests for .ico files always get an empty 404.
        val rsp = if (filename != null && filename.endsWith(".ico")) Response(Status.NOT_FOUND).body("") else {
            try {
                val base = File("/storage").canonicalFile
                // Canonicalizing after decoding resolves "../" first, so a name such as
                // "a/../../etc" lands outside /storage.
                val file = File(Uri.decode("/storage/" + req.path("name"))).canonicalFile
                // The added separator keeps /storage itself and siblings such as /storageX from
                // matching.
                if (file.path.startsWith(base.path + File.separator) && file.exists()) {
                    val inputStream = FileInputStream(file)
                    Response(Status.OK).body(BufferedInputStream(inputStream, 64000), file.length())
                } else {
                    Response(Status.NOT_FOUND).body("")
                }
            } catch (e: Throwable) {
                if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, e)
                Response(Status.NOT_FOUND).body("")
            }
        }
        return rsp
    }
}
