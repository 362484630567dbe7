/*
 * Stand-in for the USB Z-Wave dongle driver's node record (com.tronico.kuju).
 */
package com.tronico.kuju;

public class DeviceInfo {
    public byte nodeId;
    public byte[] ProductId = new byte[]{0x00, 0x01};
    public byte[] ProductType = new byte[]{0x50, 0x01};
}
