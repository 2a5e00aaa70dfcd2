/*
 * Checks that AdbDevice treats state "device" as online and a serial like emulator-5554 as an
 * emulator, while an unauthorized device is neither.
 */
package com.altatix.evtavo.android

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AdbDeviceTest {
    @Test
    fun `tells online state and emulators`() {
        assertTrue(AdbDevice("emulator-5554", "device").let { it.isOnline && it.isEmulator })
        assertFalse(AdbDevice("R58M", "unauthorized").let { it.isOnline || it.isEmulator })
    }
}
