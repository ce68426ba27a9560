/*
 * Posts a system notification for an incoming Firebase data message, but only when no foreground
 * process of this app is found. onMessageReceived checks isAppOnForeground and then passes the
 * message data to showNotification. showNotification builds a MainActivity intent carrying the
 * vascoPayload entry and wraps it in a PendingIntent keyed by a time-based id. It then makes sure
 * the Authentication channel exists and posts the notification, and tapping it opens MainActivity
 * with that extra.
 */
package be.dordavel.mobile.otp

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class OTPFirebaseMessagingService : FirebaseMessagingService() {

 override fun onMessageReceived(remoteMessage: RemoteMessage) {
   super.onMessageReceived(remoteMessage)
   if (!isAppOnForeground()) {
     val payload: MutableMap<String, String> = remoteMessage.data
     showNotification(payload)
   }

 }

 private fun showNotification(payload: MutableMap<String, String>) {
   // The millisecond clock is cut to its low 32 bits, so the id can be negative. The same id is
   // the PendingIntent request code, and two messages in the same millisecond share it, so the
   // later notification replaces the earlier one.
   val notificationId: Int = System.currentTimeMillis().toInt()

   val notificationIntent = Intent(this, MainActivity::class.java)
   // A missing vascoPayload key gives null, and toString() turns that into the text "null", so the
   // extra is always set.
   notificationIntent.putExtra("vascoPayload", payload["vascoPayload"].toString())
   
   notificationIntent.addCategory("android.intent.category.LAUNCHER")
   notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

   // From Android 12 a mutability flag is required. The notification id is the request code, so
   // each notification keeps its own PendingIntent and extras.
   val flags: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_ONE_SHOT

   val pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, flags)
   val channelId = "AuthenticationChannel"
   val notificationBuilder = NotificationCompat.Builder(this, channelId)
     .setContentTitle(payload["title"])
     .setContentText(payload["subject"])
     .setAutoCancel(true)
     .setContentIntent(pendingIntent)
     .setPriority(NotificationCompat.PRIORITY_MAX)
     .setSmallIcon(R.drawable.notificationicon)

   val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

   // Since android Oreo notification channel is needed.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
     val channel = NotificationChannel(channelId, "Authentication", NotificationManager.IMPORTANCE_HIGH)
     notificationManager.createNotificationChannel(channel)
   }
   notificationManager.notify(notificationId, notificationBuilder.build())

 }

 private fun isAppOnForeground(): Boolean {
   // Returns a list of application processes that are running on the device
   val activityManager: ActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
   val appProcesses: List<ActivityManager.RunningAppProcessInfo>? = activityManager.getRunningAppProcesses()
   if (appProcesses == null) {
     return false
   }
   for (appProcess in appProcesses) {
     // Only a process named after this package with foreground importance counts. A null process
     // list is treated as background, so a notification is shown.
     if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
       return true
     }
   }
   return false
 }
}
