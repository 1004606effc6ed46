/*
 * Builds a NotificationChannel from its id, shown name and importance.
 */
package com.melnetia.melnetia;

import android.app.NotificationChannel;

class NotificationChannels {
    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
