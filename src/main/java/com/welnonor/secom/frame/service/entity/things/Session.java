/*
 * Serializable holder for the state of one connection session: ids, addresses and ports, the sync
 * and connected flags, a connection value and a Runtime object. It has only paired getters and
 * setters, with no logic or checks between fields. Ports are kept as strings, so nothing here
 * parses or range-checks them. Both boolean flags are false until set.
 */
package com.welnonor.secom.frame.service.entity.things;

import java.io.Serializable;

public class Session implements Serializable {
    private String by;
    private String sid;
    private String addr;
    private boolean lost_sync;
    private boolean connected;
    private String t_connection;
    /**
     * A non-transient field, so default Java serialization of a Session fails if a non-null
     * runtime is not itself serializable.
     */
    private Runtime runtime;
    private String raddr;
    private String rport;
    private String laddr;
    private String lport;

    public Runtime getRuntime() {
        return runtime;
    }

    public void setRuntime(Runtime runtime) {
        this.runtime = runtime;
    }

    public String getBy() {
        return by;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public boolean isLost_sync() {
        return lost_sync;
    }

    public void setLost_sync(boolean lost_sync) {
        this.lost_sync = lost_sync;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getT_connection() {
        return t_connection;
    }

    public void setT_connection(String t_connection) {
        this.t_connection = t_connection;
    }

    public String getRaddr() {
        return raddr;
    }

    public void setRaddr(String raddr) {
        this.raddr = raddr;
    }

    public String getRport() {
        return rport;
    }

    public void setRport(String rport) {
        this.rport = rport;
    }

    public String getLaddr() {
        return laddr;
    }

    public void setLaddr(String laddr) {
        this.laddr = laddr;
    }

    public String getLport() {
        return lport;
    }

    public void setLport(String lport) {
        this.lport = lport;
    }
}
