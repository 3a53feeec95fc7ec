package com.weldavia.androidtester;

import android.graphics.Bitmap;

/**
 * The QR code shown on the main screen, with the Wi-Fi name and IP address that it advertises.
 */
public class WeldaViaQRCode {
    private Bitmap qrCode;
    private String ipAddress;
    private String hostname;

    public WeldaViaQRCode(Bitmap qrCode) {
        this.qrCode = qrCode;
    }

    public Bitmap getQrCode() {
        return qrCode;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
