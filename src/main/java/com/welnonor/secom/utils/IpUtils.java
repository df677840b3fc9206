/*
 * Converts dotted IPv4 text to a number and sorts CID strings into type codes by two characters.
 */
package com.welnonor.secom.utils;

public class IpUtils {
    public static long ipToLong(String ipString){
        long ip[]=new long[4];
        int position1=ipString.indexOf(".");
        int position2=ipString.indexOf(".",position1+1);
        int position3=ipString.indexOf(".",position2+1);
        ip[0]=Long.parseLong(ipString.substring(0,position1));
        ip[1]=Long.parseLong(ipString.substring(position1+1,position2));
        ip[2]=Long.parseLong(ipString.substring(position2+1,position3));
        ip[3]=Long.parseLong(ipString.substring(position3+1));
        return (ip[0]<<24)+(ip[1]<<16)+(ip[2]<<8)+ip[3];
    }
    // 根据CID第7、8位字符判断类型
    public static int getCidType(String cid) {
        // matches must fit the whole string, so the pair checked sits at indexes 6 and 7. A CID
        // shorter than eight characters, or with another pair there, gives -1.
        if (cid.matches(".{6}11.*")) {
            return 1;
        } else if (cid.matches(".{6}E5.*") || cid.matches(".{6}15.*")) {
            return 5;
        } else if (cid.matches(".{6}34.*") || cid.matches(".{6}R4.*")) {
            return 8;
        } else if (cid.matches(".{6}14.*") || cid.matches(".{6}E4.*")) {
            return 9;
        } else if (cid.matches(".{6}R5.*") || cid.matches(".{6}35.*")) {
            return 10;
        }
        return -1;
    }
}
