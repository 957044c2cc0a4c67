package com.landicorp.pinpad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app's code looks like: open the pinpad, create a KAP, load a key, MAC a message.
 * Run it with `mvn -B -q test -Dtest=PinpadExample`, against the stand-in pinpad.
 */
@RunWith(RobolectricTestRunner.class)
public class PinpadExample {
    @Test
    public void macAMessage() {
        PinpadDevice pinpad = PinpadDevice.openDevice("IPP");
        KapId kapId = new KapId(0, 1);
        pinpad.createKap(kapId, "example", KapCfg.DEFAULT_KAP_CFG);

        // The handle names the KAP created just above, so the key is stored in that KAP; createKap
        // has to come first.
        KeyHandle macKey = new KeyHandle(kapId, 0, 1);
        KeyCfg keyCfg = new KeyCfg();
        keyCfg.mKeyAlgorithm = 'T';
        pinpad.loadPlainTextKey(macKey, keyCfg, new byte[] {1, 35, 69, 103, -119, -85, -51, -17, -2, -36, -70, -104, 118, 84, 50, 16});

        // Sized to MAC_OUTPUT_LEN, the number of bytes macGenerate writes.
        byte[] mac = new byte[PinpadDevice.MAC_OUTPUT_LEN];
        pinpad.macInit(new MacMode(), null, PinpadDevice.MAC_USING_NORMAL_KEY, macKey);
        pinpad.macLoadData("pay 12.00 to shop 42".getBytes());
        // ret is only printed, and nothing asserts on it.
        int ret = pinpad.macGenerate(mac);

        StringBuilder hex = new StringBuilder();
        for (byte b : mac) {
            hex.append(String.format("%02X", b));
        }
        System.out.println("MAC: " + hex + " (ret " + ret + ")");
        pinpad.closeDevice();
    }
}
