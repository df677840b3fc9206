package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for Xiaomi push's command result (not here): the command, its result code and its
 * arguments (for "register": the registration id); it travels in an Intent to the app's receiver.
 */
public class MiPushCommandMessage implements Serializable {
    private final String mCommand;
    private final long mResultCode;
    private final List<String> mCommandArguments;

    public MiPushCommandMessage(String command, long resultCode, List<String> commandArguments) {
        mCommand = command;
        mResultCode = resultCode;
        mCommandArguments = commandArguments;
    }

    public String getCommand() {
        return mCommand;
    }

    public long getResultCode() {
        return mResultCode;
    }

    public List<String> getCommandArguments() {
        return mCommandArguments;
    }
}
