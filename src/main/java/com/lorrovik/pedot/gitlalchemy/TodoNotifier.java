package com.lorrovik.pedot.gitlalchemy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Objects;

/**
 * Local alerts for newly seen todos: the notification channel and the intent that
 * opens the app when an alert is tapped.
 */
public final class TodoNotifier {

    private TodoNotifier() {
    }

    public static void createChannel(Context context) {
        // Notification channels exist only from API 26 (O); on older systems there is nothing to
        // create, so it returns early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                "gitlalchemy_todos",
                "GitLab todos",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("New GitLab todos from your configured accounts");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not duplicate it, so calling this on
        // every start is harmless.
        manager.createNotificationChannel(channel);
    }

    public static PendingIntent createOpenIntent(
            Context context,
            int notificationId,
            String targetUrl,
            String targetType
    ) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the activity start from a notification's context; SINGLE_TOP reuses an
        // instance already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("org.example.gitlalchemy.OPENED_TODO", true);
        // Optional extras are added only when non-null, so the receiver sees them as absent rather
        // than null.
        if (targetUrl != null) {
            intent.putExtra("org.example.gitlalchemy.TARGET_URL", targetUrl);
        }
        if (targetType != null) {
            intent.putExtra("org.example.gitlalchemy.TARGET_TYPE", targetType);
        }
        // UPDATE_CURRENT swaps in this intent's extras if a matching PendingIntent exists; Android
        // 12 and later require IMMUTABLE or MUTABLE to be stated.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // notificationId is the request code, so alerts with different ids keep separate intents;
        // two with the same id share one, and the later extras win.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                flags
        );
        return pendingIntent;
    }

    public static final class Todo {
        public final int id;
        public final String title;
        public final String body;
        public final String targetUrl;
        public final String targetType;

        public Todo(int id, String title, String body, String targetUrl, String targetType) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.targetUrl = targetUrl;
            this.targetType = targetType;
        }

        @Override
        public final String toString() {
            return "Todo(id=" + id + ", title=" + title + ", body=" + body
                    + ", targetUrl=" + targetUrl + ", targetType=" + targetType + ")";
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Todo)) {
                return false;
            }
            Todo other = (Todo) o;
            return id == other.id
                    && Objects.equals(title, other.title)
                    && Objects.equals(body, other.body)
                    && Objects.equals(targetUrl, other.targetUrl)
                    && Objects.equals(targetType, other.targetType);
        }

        @Override
        public final int hashCode() {
            // title and body are hashed without a null check, so both must be non-null here; a
            // null targetUrl or targetType counts as 0.
            int result = Integer.hashCode(id);
            result = result * 31 + title.hashCode();
            result = result * 31 + body.hashCode();
            result = result * 31 + (targetUrl == null ? 0 : targetUrl.hashCode());
            result = result * 31 + (targetType == null ? 0 : targetType.hashCode());
            return result;
        }
    }
}
