package cn.jpush.android.api;

/**
 * Stand-in for the JPush SDK's JPushMessage (not here): a plain value holder.
 */
public class JPushMessage {
    private String alias;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "JPushMessage{alias=" + alias + "}";
    }
}
