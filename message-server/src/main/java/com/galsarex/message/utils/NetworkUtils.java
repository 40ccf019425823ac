/*
 * Finds the machine's private IPv4 address once, when the class loads, and exposes it as a
 * constant.
 */
package com.galsarex.message.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 网络工具
 */
public abstract class NetworkUtils {

    /**
     * 本机内网IP(没有时为回环地址)
     */
    public static final String INTRANET_IP = intranetIp();

    private static String intranetIp() {
        try {
            // Takes the first IPv4 address in the 10/8, 172.16/12 or 192.168/16 ranges, in
            // interface enumeration order; if there is none, or on any error, it uses the loopback
            // address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // 取不到时使用回环地址
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
