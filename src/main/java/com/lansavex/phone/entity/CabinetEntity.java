/*
 * Describes one cabinet by id, address and distance, and prints all three fields for logging.
 */
package com.lansavex.phone.entity;

public class CabinetEntity {

    // 柜子id
    public String deviceId;

    // 柜子地址
    public String deviceAddress;

    // 距离
    public String distance = "0";

    @Override
    public String toString() {
        return "deviceId = " + deviceId + ", deviceAddress = " + deviceAddress + ", distance = " + distance;
    }

}
