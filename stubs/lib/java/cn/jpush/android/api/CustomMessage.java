package cn.jpush.android.api;

/**
 * Stand-in for the JPush SDK's CustomMessage (not here): a plain value holder.
 */
public class CustomMessage {
    public String message;
    public String title;

    @Override
    public String toString() {
        return "CustomMessage{title=" + title + ", message=" + message + "}";
    }
}
