/*
 * Part of the unit's stand-in (see UnitStandIn): Robolectric's UsbManager, whose openAccessory
 * hands the app its end of the link to the stand-in unit.
 */
package com.elmebex.wl_api12;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;

@Implements(UsbManager.class)
public class ShadowUnitUsbManager extends ShadowUsbManager {
    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try {
            return UnitStandIn.current == null ? null : UnitStandIn.current.openAppEnd();
        } catch (IOException e) {
            return null;
        }
    }
}
