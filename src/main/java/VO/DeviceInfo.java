/*
 * Identifies the device a bug came from by its udid.
 */
package VO;

public class DeviceInfo {
    public String udid;
}
