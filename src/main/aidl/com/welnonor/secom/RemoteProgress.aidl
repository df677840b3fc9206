package com.welnonor.secom;

/**
 * AppService 与守护进程 RemoteService 互相绑定的接口
 */
interface RemoteProgress {
    String getProgressName();
}
