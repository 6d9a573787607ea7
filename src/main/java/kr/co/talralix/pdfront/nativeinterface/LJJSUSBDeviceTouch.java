/*
 * Opens the touch input for a screen device, located from the screen's serialNumber, vid and pid.
 * It reads touch reports into a caller-supplied TouchReport until it is closed, and close then
 * zeroes the handle.
 */
package kr.co.talralix.pdfront.nativeinterface;

public class LJJSUSBDeviceTouch {

    public String path;

    public int xMin;
    public int yMin;
    public int xMax;
    public int yMax;

    /**
     * Gives the span of the reported range, so xMin 0 and xMax 4095 give a width of 4095, not
     * 4096.
     */
    public int getWidth() { return xMax - xMin; }
    public int getHeight() { return yMax - yMin; }

    long hidDeviceHandle;

    public static LJJSUSBDeviceTouch openDevice(LJJSUSBDeviceScreen device) {
        return openDevice(device.serialNumber, device.vid, device.pid);
    }

    public static native LJJSUSBDeviceTouch openDevice(String serialNumber, int vid, int pid);

    public void close() {
        if (hidDeviceHandle == 0) return;

        closeDevice(hidDeviceHandle);
        hidDeviceHandle = 0;
    }

    public static native void closeDevice(long hidDeviceHandle);

    public int getTouchReport(TouchReport report) {
        if (hidDeviceHandle == 0) {
            throw new IllegalStateException("Device not opened");
        }
        return getTouchReport(hidDeviceHandle, report);
    }

    public static native int getTouchReport(long hidDeviceHandle, TouchReport report);
}
