/*
 * Stand-in for LocalType's shared model service, the other app whose model LocalTypeModel borrows.
 * [install] puts a LocalType package into Robolectric's package manager (its exported service, the
 * signature permission guarding it, its signing certificate and, if asked, this app's grant of that
 * permission) and answers bindService with this stand-in's Messenger. It answers status (with
 * "load", an INITIALIZING model becomes READY by the next question) and generate, with
 * [StandInWriter]. [received] lists the message codes it was sent.
 */
package dev.localtype.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import dev.localtype.launcher.core.today.SharedModel
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class LocalTypeStandIn(
    private val packageName: String = SharedModel.RELEASE,
    @Volatile var status: String = "READY",
) {
    val received = CopyOnWriteArrayList<Int>()
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { answer(it); true })

    fun install(context: Context, granted: Boolean, certificate: String = SharedModel.RELEASE_CERT) {
        val app = context.applicationContext as Application
        val permission = SharedModel.permission(packageName)
        val info = ApplicationInfo().also { it.packageName = packageName }
        val service = ServiceInfo().also {
            it.packageName = packageName
            it.name = SharedModel.SERVICES.first()
            it.exported = true
            it.permission = permission
            it.applicationInfo = info
        }
        val packages = shadowOf(context.packageManager)
        packages.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = info
            it.services = arrayOf(service)
        })
        packages.addPermissionInfo(PermissionInfo().also {
            it.name = permission
            it.packageName = packageName
            it.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE
        })
        if (granted) shadowOf(app).grantPermissions(permission)
        ShadowSigningPackageManager.sign(packageName, certificate)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(packageName, service.name), messenger.binder)
    }

    private fun answer(message: Message) {
        received += message.what
        val asked = message.data
        val reply = Bundle()
        when (message.what) {
            SharedModel.MSG_STATUS -> {
                reply.putString(SharedModel.KEY_STATUS, status)
                val loads = status == "INITIALIZING" && asked.getBoolean(SharedModel.KEY_LOAD)
                reply.putBoolean(SharedModel.KEY_LOADS, loads)
                if (loads) status = "READY"
            }
            SharedModel.MSG_GENERATE -> reply.putString(
                SharedModel.KEY_RESULT,
                StandInWriter.line(asked.getString(SharedModel.KEY_TEXT).orEmpty(), asked.getDouble("temperature"), asked.getInt("seed"), null),
            )
        }
        message.replyTo.send(Message.obtain(null, message.what, message.arg1, 0).apply { data = reply })
    }
}
