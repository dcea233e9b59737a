/*
 * Supplies the Disk side of external home adds by delegating to ExternalAddFiles in the no-backup
 * files directory, with writes and deletes done through AtomicFile.
 */
package dev.localtype.launcher.system

import android.content.Context
import android.util.AtomicFile
import dev.localtype.launcher.core.ExternalHomeAdd

class ExternalAddDisk(context: Context) :
    ExternalHomeAdd.Disk by ExternalAddFiles(
        directory = context.applicationContext.noBackupFilesDir,
        atomicWrite = { file, body ->
            val atomic = AtomicFile(file)
            val out = atomic.startWrite()
            try {
                out.write(body)
                out.fd.sync()
                atomic.finishWrite(out)
            } catch (e: Exception) {
                // Removes the half-written file and rethrows.
                atomic.failWrite(out)
                throw e
            }
        },
        atomicDelete = { file -> AtomicFile(file).delete() },
    )
