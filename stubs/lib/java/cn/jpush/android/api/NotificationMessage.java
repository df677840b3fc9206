package cn.jpush.android.api;

/**
 * Stand-in for the JPush SDK's NotificationMessage (not here): a plain value holder.
 */
public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;

    @Override
    public String toString() {
        return "NotificationMessage{title=" + notificationTitle + ", content=" + notificationContent + "}";
    }
}
