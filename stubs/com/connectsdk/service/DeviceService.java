/* Stand-in for the Connect SDK DeviceService (LG TVs): only the pairing type the device listener names. */
package com.connectsdk.service;

public class DeviceService {
    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE
    }
}
