/*
 * Turns an incoming broadcast into a notification. onReceive reads the alarm type, title and text
 * extras, makes sure the notification channel exists, and posts a notification whose tap opens the
 * splash screen with those same values as extras. The type also chooses the large icon. A fixed
 * notification id means each new push replaces the one before it.
 */
package com.prinotra.android.YouFace;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.prinotra.android.libapi.Log;

public class PushReceiver extends BroadcastReceiver {

    private void showNotification(Context context, int openType, String title, String contentText) {

        Log.d("Push", "# deliverNotify " + contentText);

        try {
            int notifyId = 1435;
            // Notifications go to this channel id. onReceive calls createNotificationChannel
            // before this method, because channel-based Android versions do not show a
            // notification whose channel does not exist.
            String channelId = "YouFace_Channel";

            Intent mainActivity = new Intent(context, AppSplash.class);
            // With these flags, a running splash instance at the top of its task receives the
            // intent instead of a new copy being stacked.
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainActivity.putExtra("OpenMode", "AlarmPush");
            mainActivity.putExtra("OpenType", openType);
            mainActivity.putExtra("OpenTitle", title);
            mainActivity.putExtra("OpenText", contentText);

            // With the fixed request code 1435, UPDATE_CURRENT rewrites the extras of an existing
            // pending intent, so a tap always carries the latest push. SDK 31 and up require a
            // mutability flag, so IMMUTABLE is added there.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if(Build.VERSION.SDK_INT>=31) {
                flag |= PendingIntent.FLAG_IMMUTABLE;
            }

            // Create pending activity intent
            PendingIntent contentIntent = PendingIntent.getActivity(context, 1435, mainActivity, flag);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(contentText);

            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(ResourceIds.icNotifySmall)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setStyle(bigTextStyle)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);

            // A null icon from a failed decode leaves the notification without a large icon.
            Bitmap largeBitmap = loadNotificationIcon(context, openType);
            if (largeBitmap != null) {

                notifyBuilder.setLargeIcon(largeBitmap);
            }

            NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.notify(notifyId, notifyBuilder.build());
        } catch (Exception ex) {
            // Any failure is only printed, so a broken push shows nothing and raises nothing.
            ex.printStackTrace();
        }
    }

    private Bitmap loadNotificationIcon (Context context, int alarmType){
        try {
            Resources resources =   context.getResources();
            Bitmap imageBitmap = null;

            // Types 0 to 4 pick their own icon, and any other type uses ResourceIds.icPushOther. A missing
            // alarm_type defaults to 0.
            if (alarmType==0) {
                imageBitmap = BitmapFactory.decodeResource(resources, ResourceIds.icPushLooks);
            } else if (alarmType==1) {
                imageBitmap = BitmapFactory.decodeResource(resources, ResourceIds.icPushLipstick);
            }else if (alarmType==2) {
                imageBitmap = BitmapFactory.decodeResource(resources, ResourceIds.icPushCosplay);
            } else if (alarmType==3) {
                imageBitmap = BitmapFactory.decodeResource(resources, ResourceIds.icPushCamera);
            } else if (alarmType==4) {
                imageBitmap = BitmapFactory.decodeResource(resources, ResourceIds.icPushHairDye); }
            else{
                imageBitmap = BitmapFactory.decodeResource(resources, ResourceIds.icPushOther);
            }
            return   imageBitmap;

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            int alarmType = intent.getIntExtra("alarm_type", 0);
            // Title and text may be absent, in which case they are passed on as null.
            String alarmTitle = intent.getStringExtra("alarm_title");
            String alarmText = intent.getStringExtra("alarm_text");

            // Create notification channel
            AppHelper.createNotificationChannel(context);

            showNotification(context, alarmType , alarmTitle, alarmText);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
