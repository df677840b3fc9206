package cn.jpush.android.api;

/**
 * Stand-in for the JPush SDK's JPushMessage (not here): a plain value holder.
 */
public class JPushMessage {
    private String alias;
    private int errorCode;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** 0 when the operation succeeded. */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "JPushMessage{alias=" + alias + ", errorCode=" + errorCode + "}";
    }
}
