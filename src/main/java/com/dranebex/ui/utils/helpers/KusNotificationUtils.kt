/*
 * Turns a chat push payload into a posted Android notification that opens a configured activity,
 * and registers the high-importance channel that notification is posted to. The send function
 * derives one integer id from the display text and conversation id. It reuses that id as the
 * pushNotificationId extra, the PendingIntent request code and the notify id, so the same text in
 * the same conversation replaces the earlier notification. On Android 8 and later,
 * createDranebexNotificationChannel should run before sending, since the builder posts to the
 * channel named by kus_channel_id.
 */
package com.dranebex.ui.utils.helpers

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.drawable.IconCompat
import com.dranebex.core.providers.KusPushNotification
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import io.noties.markwon.Markwon
import java.util.Calendar

internal fun NotificationManager.sendDranebexChatNotification(
    pushNotification: KusPushNotification,
    applicationContext: Context,
    customBackStack: TaskStackBuilder? = null
) {
    val displayText = pushNotification.displayText
    // String hashCode can be negative and can collide, so two different text and conversation
    // pairs may share an id, and the later notification then replaces the earlier one.
    val pushNotificationId = "$displayText-${pushNotification.conversationId}".hashCode()

    // These keys become extras on the launch intent; openNewConversationWithDefaultMessage is put
    // with a null value rather than left out.
    val params = Bundle().apply {
        putString(
            "openConversationWithId",
            pushNotification.conversationId
        )
        putString("openNewConversationWithDefaultMessage", null)
        putBoolean("show_chat", true)
        putBoolean("from_push_notification", true)
        putInt("pushNotificationId", pushNotificationId)
    }

    val intent = Intent()
    // The activity to open is named by a string resource rather than a class reference, so the
    // resource decides where a tap leads.
    intent.setClassName(
        applicationContext,
        applicationContext.resources.getString(R.string.kus_notification_activity)
    )
    intent.putExtras(params)
    var flag = PendingIntent.FLAG_UPDATE_CURRENT
    // FLAG_IMMUTABLE exists only from API 23, so older versions keep FLAG_UPDATE_CURRENT alone,
    // which rewrites the extras of any pending intent that has the same request code.
    flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        flag or PendingIntent.FLAG_IMMUTABLE
    } else {
        flag
    }
    // With a caller-supplied back stack, the intent is opened with its parent activities behind
    // it; a null result falls back to a plain activity intent. The notification's id is the
    // request code, so each notification keeps its own extras.
    var mPendingIntent = customBackStack?.apply {
        addNextIntentWithParentStack(intent)
    }?.getPendingIntent(pushNotificationId, flag)
    if (mPendingIntent == null) {
        mPendingIntent = PendingIntent.getActivity(applicationContext, pushNotificationId, intent, flag)
    }
    val timestampMillis = Calendar.getInstance().timeInMillis

    // A missing package only loses the icon: iconBitmap becomes null, and the messaging style
    // below is then skipped.
    val icon = try {
        val packageManager = applicationContext.packageManager
        packageManager.getApplicationIcon(applicationContext.packageName)
    } catch (e: PackageManager.NameNotFoundException) {
        KusLog.kusLogDebug("Error getting app icon from package manager")
        null
    }

    val iconBitmap = icon?.toBitmap()

    // Falls back to "<app label> <chat>" when the push has no title
    val userPerson = pushNotification.title?.takeIf { it.isNotEmpty() }
        ?: run {
            val applicationInfo = try {
                applicationContext.packageManager.getApplicationInfo(
                    applicationContext.applicationInfo.packageName,
                    0
                )
            } catch (_: PackageManager.NameNotFoundException) {
                KusLog.kusLogDebug("Error getting app name from package manager")
                null
            }

            // When ApplicationInfo cannot be read, the label is empty and the name becomes a space
            // followed by the chat string.
            val label = applicationInfo?.let { appInfo ->
                applicationContext.packageManager.getApplicationLabel(appInfo) as String
            }.orEmpty()
            "$label ${applicationContext.getString(R.string.kus_chat)}"
        }

    // The style is built only when an icon bitmap exists; the same Person, named userPerson, is
    // both the style's user and the sender of the single Markdown-rendered message.
    val messagingStyle = iconBitmap?.let {
        val person = Person.Builder()
            .setName(userPerson)
            .setIcon(IconCompat.createWithBitmap(it))
            .build()
        NotificationCompat.MessagingStyle(person)
            .addMessage(
                NotificationCompat.MessagingStyle.Message(
                    Markwon.create(applicationContext).toMarkdown(displayText.trim()),
                    timestampMillis,
                    person
                )
            )
    }

    // The channel id must match the one registered in createDranebexNotificationChannel or Android
    // 8 and later will not show the notification.
    val builder = NotificationCompat.Builder(
        applicationContext,
        applicationContext.resources.getString(R.string.kus_channel_id)
    )
        .setSmallIcon(R.drawable.ic_kus_chat_notification)
        .setLargeIcon(iconBitmap)
        .setContentIntent(mPendingIntent)
        .setAutoCancel(true)
        .apply {
            // In this branch the title is set only when present, with no app-label fallback, and
            // an empty title is still set.
            if (messagingStyle != null) {
                setStyle(messagingStyle)
            } else {
                pushNotification.title?.let {
                    setContentTitle(Markwon.create(applicationContext).toMarkdown(it.trim()))
                }
                setContentText(
                    Markwon.create(applicationContext).toMarkdown(displayText.trim())
                )
            }
        }
    // Failures while posting are logged rather than rethrown, so a bad notification does not reach
    // the caller as an exception.
    try {
        notify(pushNotificationId, builder.build())
    } catch (e: Exception) {
        KusLog.kusLogInfo("Error showing push notification", e)
    }
}

internal fun Application.createDranebexNotificationChannel() {
    // Notification channels exist only from API 26; earlier versions need no registration and
    // return here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    // Create the NotificationChannel
    val importance = NotificationManager.IMPORTANCE_HIGH
    val mChannel =
        NotificationChannel(
            resources.getString(R.string.kus_channel_id),
            resources.getString(R.string.kus_channel_name),
            importance
        )
    mChannel.setShowBadge(false)
    mChannel.enableLights(true)
    mChannel.lightColor = Color.RED
    mChannel.enableVibration(true)
    mChannel.vibrationPattern = longArrayOf(0L)
    mChannel.description = resources.getString(R.string.kus_channel_description)

    // Register channel with system. You can't change the importance
    // or other notification behaviors after this.
    val notificationManager = getSystemService(NotificationManager::class.java)
    // getSystemService may return null, and then no channel is created; calling this again with
    // the same id keeps the existing importance and behavior.
    notificationManager?.createNotificationChannel(mChannel)
}
