/*
 * Encrypts and decrypts single files and whole directory trees with Jetpack EncryptedFile under
 * the given MasterKey, using the AES256_GCM_HKDF_4KB scheme. The directory methods walk the tree
 * and call encryptFile or decryptFile for each file, mapping paths by swapping the source root for
 * the target root. When an "/aes__" source is absent but its "/aaa" counterpart exists,
 * decryptFile decrypts that file with RC4 and, unless the source is to be removed, re-encrypts the
 * result at the "/aes__" path. Each copy posts an EncryptionEvent when a subscriber exists, and
 * removeFile can zero-fill a file before deleting it.
 */
package com.garsavo.opmw.security

import android.content.Context
import android.os.Bundle

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey

import com.google.android.datatransport.runtime.SharedHelpers
import com.garsavo.opmw.connection.EncryptionEvent
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.Logger

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.GeneralSecurityException

import org.greenrobot.eventbus.EventBus

/**
 * bufferSize is passed only to the RC4 helper used for "/aaa" files; the EncryptedFile copies use
 * fixed 8192 byte stream buffers and 4096 byte chunks.
 */
class JetpackSecurity(private val mainKey:MasterKey, private val applicationContext:Context, private val bufferSize:Int) : RC4Spec {

    /**
     * Every Logger call here also requires this flag, so with the default false nothing is logged
     * even when verbose is set.
     */
    private var DBG = false
    private val LOG_TAG = "JetpackSecurity"

    override fun decryptDirectory(
        sourcePath: String?,
        targetPath: String?,
        obfuscate: Boolean,
        removeSource: Boolean,
        verbose: Boolean,
        encryptionPassword: String?
    ) {
        try {
            // Older-layout counterpart of sourcePath, e.g. "/files/aes__docs" becomes
            // "/files/aaadocs"; replace swaps every occurrence of the segment. A null sourcePath
            // makes File(...) throw, and the outer catch swallows the error.
            val decryptedFileLocation = sourcePath?.replace("/aes__", "/aaa")
            if (!File(sourcePath).isDirectory && !File(decryptedFileLocation).isDirectory) {
                if (DBG) Logger.log(
                    LOG_TAG,
                    "No directory exists at $sourcePath or $decryptedFileLocation"
                )
                return
            }
            if (verbose && DBG) Logger.log(LOG_TAG, "Source directory is $sourcePath")
            // The old layout is used only when the new directory is missing entirely; if both
            // exist, the new directory wins and the "/aaa" tree is ignored.
            if (!File(sourcePath).exists() && File(decryptedFileLocation).exists()) {
                if (verbose && DBG) Logger.log(
                    LOG_TAG,
                    "Source dir is actually $decryptedFileLocation, so using the older method"
                )
                File(decryptedFileLocation).walkTopDown().forEach {
                    if (!it.isDirectory) {
                        val newFilePath = it.absolutePath.replace(decryptedFileLocation ?: "", targetPath ?: "")
                        if (verbose && DBG) Logger.log(
                          LOG_TAG,
                          "Decrypting file in directory ${it.absolutePath} to $newFilePath"
                        )
                        // The file's "/aes__" twin path does not exist, so decryptFile takes its
                        // RC4 branch; e.g. /files/aaadocs/a.txt goes in as /files/aes__docs/a.txt
                        // and decrypts to targetPath/a.txt. The result is ignored, so one failure
                        // does not stop the walk.
                        decryptFile(it.absolutePath.replace("/aaa", "/aes__"), newFilePath, encryptionPassword, obfuscate, removeSource, verbose)
                    }
                }
                // Clean up
                File(decryptedFileLocation).walkBottomUp().forEach {
                    // Bottom-up order visits children before parents, so emptied subdirectories go
                    // first; File.delete fails on a directory that still holds files, which leaves
                    // such directories in place.
                    if (it.isDirectory) {
                        it.delete()
                    }
                }
            } else {
                File(sourcePath).walkTopDown().forEach {
                    if (!it.isDirectory) {
                        // Each file is mapped by a prefix swap, e.g. with source /a/src and target
                        // /b/dst, /a/src/x/f.bin becomes /b/dst/x/f.bin; replace also rewrites any
                        // later repeat of the root string in the path.
                        val newFilePath = it.absolutePath.replace(sourcePath ?: "", targetPath ?: "")
                        if (verbose && DBG) Logger.log(
                          LOG_TAG,
                          "Decrypting file in directory ${it.absolutePath} to $newFilePath"
                        )
                        decryptFile(it.absolutePath, newFilePath, encryptionPassword, obfuscate, removeSource, verbose)
                    }
                }
            }

        } catch(e: Throwable) {
            e.printStackTrace()
        }
    }



    /**
     * Returns false if any step throws or the RC4 path fails, and true otherwise; the catch covers
     * Throwable, so callers see only the boolean.
     */
    override fun decryptFile(
        sourcePath: String?,
        targetPath: String?,
        encryptionPassword: String?,
        obfuscate: Boolean, removeSource: Boolean,
        verbose: Boolean
    ): Boolean {
        val sourceF: File
        try {
            // in case the source file is the "decrypted" file by the old method....
            val decryptedFileLocation = sourcePath?.replace("/aes__", "/aaa")

            if (verbose && DBG) Logger.log(LOG_TAG, "decryptFile: Source file is $sourcePath")
            sourceF = File(sourcePath)
            val targetF = File(targetPath)
            FileUtils.ensureDirectory(targetF.parent)

            if (!sourceF.exists() && File(decryptedFileLocation).exists()) {
                if (verbose && DBG)  Logger.log(
                    LOG_TAG,
                    "Source file is actually $decryptedFileLocation, so using the older method"
                )
                // For the older layout, the RC4 helper decrypts the "/aaa" file into targetPath,
                // always called here with both of its flag arguments true.
                if (!RC4(bufferSize).decryptFile(decryptedFileLocation, targetPath, encryptionPassword, true, true, verbose))
                    return false
                // if we're not removing the source file, then we need to re-encrypt the "decrypted" file...
                if (!removeSource) {
                    // Writes a copy in the new format at sourcePath, so the next call finds the
                    // "/aes__" file and skips the RC4 branch; the plaintext target stays as well.
                    if (!encryptFile(
                        targetPath,
                        sourcePath,
                        encryptionPassword,
                        removeSource = false,
                        obfuscate = false,
                        verbose = verbose
                    )) return false
                }
            }
            else {
                val bundle = Bundle()
                bundle.putString("file", sourceF.name)
                bundle.putString("absolutePath", sourceF.absolutePath)
                // This is the size of the encrypted file on disk, used as the event's total; it
                // includes EncryptedFile's own header and tag bytes, so it differs from the
                // plaintext count.
                val totalSize: Long = sourceF.length()
                val encryptedFile: EncryptedFile = EncryptedFile.Builder(
                    applicationContext, sourceF, mainKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                ).build()
                if (verbose && DBG) Logger.log(LOG_TAG, "Decrypting $sourcePath into $targetPath")

                var countSize: Long = 0

                BufferedInputStream(
                    encryptedFile.openFileInput(),
                    8192
                ).use({ inp ->
                    BufferedOutputStream(FileOutputStream(targetF), 8192).use({ out ->
                        var len = 0
                        val buf = ByteArray(4096)
                        // Copies in 4096 byte chunks until read returns -1 and counts the
                        // plaintext bytes written; the use blocks close both streams even if a
                        // read or write throws.
                        while (inp.read(buf).also({ len = it }) != -1) {
                            out.write(buf, 0, len)
                            countSize += len.toLong()
                        }
                    })
                })

                if (verbose && DBG) Logger.log(LOG_TAG, "decrypting (in JetpackSecurity): $countSize/$totalSize    ${bundle.getString("file")}")
                // The event is posted once per file after the copy, not per chunk, and only when a
                // subscriber is registered for EncryptionEvent.
                if (EventBus.getDefault().hasSubscriberForEvent(EncryptionEvent::class.java)) {
                    EventBus.getDefault().post(EncryptionEvent(countSize, totalSize, bundle))
                }
            }
        } catch(e: Throwable) {
            e.printStackTrace()
            return false;
        }

        try {
            if (removeSource)
                removeFile(sourcePath, sourceF.length().toInt(), obfuscate, verbose)

        } catch(e: Throwable) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun encryptDirectory(
        sourcePath: String?,
        targetPath: String?,
        obfuscate: Boolean,
        removeSource: Boolean,
        verbose: Boolean,
        encryptionPassword: String?
    ) {
        if (verbose && DBG)
            Logger.log(LOG_TAG, "encryptDirectory: $sourcePath to $targetPath")

        try {
            val directory = File(sourcePath)
            // A missing or non-directory source returns without error.
            if (!directory.isDirectory) return
            directory.walkTopDown().forEach {
                if (!it.isDirectory) {
                    val newFilePath = it.absolutePath.replace(sourcePath ?: "", targetPath ?: "")
                    if (verbose && DBG) Logger.log(
                      LOG_TAG,
                      "Encrypting file in directory ${it.absolutePath} to $newFilePath"
                    )
                    // The boolean result is ignored, so one failing file does not stop the rest of
                    // the walk.
                    encryptFile(it.absolutePath, newFilePath, encryptionPassword, obfuscate, removeSource, verbose)
                }
            }

        } catch(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The EncryptedFile builder and ensureDirectory run before the try, so their exceptions reach
     * the caller as declared; failures during the copy, the event or the removal return false
     * instead.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    override fun encryptFile(
        sourcePath: String?,
        targetPath: String?,
        encryptionPassword: String?,
        obfuscate: Boolean,
        removeSource: Boolean,
        verbose: Boolean
    ): Boolean {
        val sourceF = File(sourcePath)
        val targetF = File(targetPath)


        if (verbose && DBG) SharedHelpers.logJoined(
            "encryptFile: Target file is ",
            targetPath.toString(),
            LOG_TAG
        )
        FileUtils.ensureDirectory(targetF.parent)

        val encryptedFile: EncryptedFile = EncryptedFile.Builder(
            applicationContext, targetF, mainKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()

        try {

            if (verbose && DBG) Logger.log(LOG_TAG, "Encrypting $sourcePath into $targetPath")

            var total:Long = 0
            val bundle = Bundle()
            bundle.putString("file", sourceF.name)
            bundle.putString("absolutePath", sourceF.absolutePath)
            val totalSize: Long = sourceF.length()
            BufferedInputStream(
                FileInputStream(sourceF),
                8192
            ).use({ inp ->
                // Only delete if target is not same as source
                if (targetF.exists() && targetF.absolutePath != sourceF.absolutePath)
                    // EncryptedFile.openFileOutput will not write over an existing file, so an old
                    // target is deleted first; the absolute-path check keeps the source from being
                    // deleted before it is read.
                    targetF.delete()

                BufferedOutputStream(encryptedFile.openFileOutput(), 8192).use({ out ->
                    var len = 0
                    val buf = ByteArray(4096)
                    while (inp.read(buf).also({ len = it }) != -1) {
                        out.write(buf, 0, len)
                        total += len.toLong()
                    }
                })
            })

            if (EventBus.getDefault().hasSubscriberForEvent(EncryptionEvent::class.java)) {
                EventBus.getDefault().post(EncryptionEvent(total,totalSize,bundle))
            }

            if (removeSource) removeFile(sourcePath, sourceF.length().toInt(), obfuscate, verbose)
        } catch(e: Throwable) {
            e.printStackTrace()
            return false
        }

        return true


    }

    override fun removeFile(
        sourcePath: String?,
        length: Int,
        obfuscate: Boolean,
        verbose: Boolean
    ): Boolean {
        try {
            val sourceF = File(sourcePath)
            // We're going to write to the file to remove it (we also want to write over the old file to make sure it's not recoverable
            if (obfuscate) {
                if (verbose && DBG) Logger.log(LOG_TAG, "Obfuscating $sourceF")
                // Opening the stream truncates the file, so take its size first
                val fileLength = sourceF.length()
                BufferedOutputStream(FileOutputStream(sourceF), 8192).use({ out ->
                    var i: Long = 0
                    // Writes one zero byte per original byte, e.g. a 10 byte file gets 10 zeros;
                    // the bytes are buffered in 8192 byte blocks and flushed when use closes the
                    // stream, before delete runs.
                    while (i < fileLength) {
                        out.write(0)
                        i++
                    }
                })
            }
            if (verbose && DBG) Logger.log(LOG_TAG, "Deleting $sourceF")
            sourceF.delete()
            return true

        } catch(e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

}
