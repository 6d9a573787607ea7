/*
 * Represents one USB screen device that openDevice returns for a serial number, carrying its
 * identity, versions and screen properties. The instance methods drive it through the native
 * usbInfoHandle. Each one throws on a zero handle except close, which returns quietly. After
 * restoring the default screen, close zeroes the handle, so the device cannot be used again.
 */
package kr.co.talralix.pdfront.nativeinterface;

import java.nio.ByteBuffer;

public class LJJSUSBDeviceScreen {

    public static native String [] getSerialNumbers();

    public int vid;
    public int pid;
    public String serialNumber;
    public String deviceName;

    public int hwMajorVersion;
    public int hwMinorVersion;

    public int firmwareMajorVersion;
    public int firmwareMinorVersion;
    public int firmwarePatchVersion;

    public boolean scrambleEnabled;
    public int scramblingCode;
    public int screenWidth;
    public int screenHeight;
    public int screenPixelFormat;
    public boolean dataCompressed;

    /**
     * Joins the three parts with dots, so 1, 2 and 10 give "1.2.10". getHardwareVersion does the
     * same with two parts.
     */
    public String getFirmwareVersion() {
        return String.format("%d.%d.%d", firmwareMajorVersion, firmwareMinorVersion, firmwarePatchVersion);
    }

    public String getHardwareVersion() {
        return String.format("%d.%d", hwMajorVersion, hwMinorVersion);
    }

    /**
     * These are package-private. Only usbInfoHandle is checked and passed on by the methods below.
     */
    long usbHandle;
    long usbInfoHandle;

    public static native LJJSUSBDeviceScreen openDevice(String serialNumber);

    /**
     * Pass one of these as sendFrame's pixelFormat. These static fields are not final.
     */
    public static int INPUT_PIXEL_FORMAT_RGB565 = 0;
    public static int INPUT_PIXEL_FORMAT_ARGB8888 = 1;

    public int sendFrame(ByteBuffer buffer, int width, int height, int pixelFormat) {
        if (usbInfoHandle == 0) {
            throw new IllegalStateException("Device not opened");
        }
        // Forwards the buffer and dimensions unchanged and returns the native int result.
        return sendFrame(usbInfoHandle, buffer, width, height, pixelFormat);
    }
    private static native int sendFrame(long usbInfoHandle, ByteBuffer buffer, int width, int height, int pixelFormat);

    public void close() {
        if (usbInfoHandle == 0) return;

        // restore the device's default screen before releasing it
        setDefaultScreen(usbInfoHandle);
        closeDevice(usbInfoHandle);
        usbInfoHandle = 0;
    }
    private static native void closeDevice(long usbInfoHandle);

    public int setDefaultScreen() {
        if (usbInfoHandle == 0) {
            throw new IllegalStateException("Device not opened");
        }
        return setDefaultScreen(usbInfoHandle);
    }
    private static native int setDefaultScreen(long usbInfoHandle);

    public int setBacklightBrightness(int percentage) {
        if (usbInfoHandle == 0) {
            throw new IllegalStateException("Device not opened");
        }
        return setBacklightBrightness(usbInfoHandle, percentage);
    }
    private static native int setBacklightBrightness(long usbInfoHandle, int percentage);
}
