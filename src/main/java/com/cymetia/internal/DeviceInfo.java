/*
 * Static helpers that read device identifiers and addresses from the Android framework and from
 * the network interfaces. They return an empty string instead of null whenever a value is missing
 * or reading it fails. getAdid and getOaid always return an empty string, and getImei returns one
 * unless READ_PHONE_STATE is granted.
 */
package com.cymetia.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息：取 Android 给出的值，取不到时为空字符串。
 */
public class DeviceInfo {

    public static String getDeviceModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }

    public static String getDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** 第一个非回环 IPv4 地址 */
    public static String getLocalIp() {
        try {
            // Interfaces and addresses are scanned in the order the system lists them, so that
            // order decides which address is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // Four address bytes means IPv4; IPv6 addresses have 16 bytes and are skipped.
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** 第一个非回环网卡的硬件地址（新系统不再给出时为空） */
    public static String getMac(Context ctx) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Loopback interfaces and interfaces without a hardware address are skipped; the
                // first remaining one is returned.
                if (ni.isLoopback() || mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Each byte becomes two uppercase hex digits and the bytes are joined by
                    // colons, so the bytes 0x0A, 0xAB give "0A:AB".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** 广告 ID 需要广告服务，此处没有 */
    public static String getAdid(Context ctx) {
        return "";
    }

    /** 无 READ_PHONE_STATE 权限或系统不给出时为空 */
    public static String getImei(Context ctx) {
        // When the permission is missing, this returns before TelephonyManager is touched.
        if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm != null ? tm.getImei() : null;
            return imei != null ? imei : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** OAID 需要移动安全联盟的服务，此处没有 */
    public static String getOaid(Context ctx) {
        return "";
    }
}
