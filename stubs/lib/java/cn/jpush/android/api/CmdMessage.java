package cn.jpush.android.api;

/**
 * Stand-in for the JPush SDK's CmdMessage (not here): a plain value holder.
 */
public class CmdMessage {
    public int cmd;
    public String msg;
}
