package com.garsavo.opmw.ui

import android.net.Uri
import com.garsavo.opmw.ui.PlayCourseFragment.Companion.DBG
import com.garsavo.opmw.ui.PlayCourseFragment.Companion.LOG_TAG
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

        if(req.path("name")?.endsWith(".ico") == true)
        {
          return Response.create(Status.NOT_FOUND).body("")
        }

        return try{
            val decodedPath = Uri.decode("/storage/" + req.path("name"))
            val file = File(decodedPath)

            if(staysUnderStorage(decodedPath) && file.exists()) {
                val fis = FileInputStream(file)
                if(req.path("name")?.endsWith(".svg") == true) {
                    Response.create(Status.OK).with(Header.CONTENT_TYPE of ContentType.Text("image/svg+xml")).body(BufferedInputStream(fis, 64000), file.length())
                } else {
                    Response.create(Status.OK).body(BufferedInputStream(fis, 64000), file.length())
                }
            }
            else Response.create(Status.NOT_FOUND).body("")
        } catch (t : Throwable) {
            if(DBG)Logger.log(LOG_TAG, t)
            Response.create(Status.NOT_FOUND).body("")
        }
    }

    private fun staysUnderStorage(path: String): Boolean =
        path.startsWith("/storage/") && path.split('/', '\\').none { it == ".." }
}
