/*
 * Holds a device serial and state, deriving emulator status from the serial prefix by default.
 */
package com.altatix.evtavo.android

data class AdbDevice(
    val serial: String,
    val state: String,
    val model: String? = null,
    val isEmulator: Boolean = serial.startsWith("emulator-"),
) {
    val isOnline: Boolean get() = state == "device"
}
