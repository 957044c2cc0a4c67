/*
 * Each test builds a struct or calls a Utils helper and checks exact bytes or signs, so a change
 * to a field's width, order or padding fails here first.
 */
package com.landicorp.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.security.common.Utils;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The byte layouts that the firmware reads, and the version order the calls are gated on. */
@RunWith(RobolectricTestRunner.class)
public class StructLayoutTest {
    @Test
    public void utilsLaysOutLittleEndianAndJoins() {
        // Each value goes in at its own width, lowest byte first: the int takes four bytes, the
        // short two, and the char and the byte one each. sysCopy then joins them in list order.
        byte[] joined = Utils.sysCopy(Arrays.asList(Utils.getBytes(0x12345678), Utils.getBytes((short) 0x0a0b),
                Utils.getBytes((char) 0xff), Utils.getBytes((byte) 7)));
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12, 0x0b, 0x0a, (byte) 0xff, 7}, joined);
        // Negative values round-trip, so getInt keeps the sign carried by the top byte.
        assertEquals(-2, Utils.getInt(Utils.getBytes(-2)));
        // getInt reads only the first four bytes, so the four bytes that follow are ignored.
        assertEquals(0x12345678, Utils.getInt(joined));
    }

    @Test
    public void nativeVersionsCompareByNumberPerPart() {
        // An empty version orders before any numbered one.
        assertTrue(Utils.compareNativeVersion("", "1.0.4") < 0);
        // Parts compare as numbers, not text: 0 < 2 in the second part decides here, and 13 > 4
        // decides the next check, where string order would say the opposite.
        assertTrue(Utils.compareNativeVersion("1.0.13", "1.2.0") < 0);
        assertTrue(Utils.compareNativeVersion("1.0.13", "1.0.4") > 0);
        // A missing trailing part counts as zero.
        assertEquals(0, Utils.compareNativeVersion("1.2", "1.2.0"));
    }

    @Test
    public void softPinpadLayoutPadsToSixteenButtons() {
        SoftPinpadLayout layout = new SoftPinpadLayout(1, 2, 300, 400, 1);
        assertEquals(0, layout.addPinBtnLayout(0, new SoftPinpadLayout.PinButtonLayout(5, 6, 7, 8, PinpadDevice.KEY_ENTER)));
        byte[] bytes = layout.getBytes();
        // The layout is a 12-byte header plus sixteen 12-byte button slots, even though only one
        // button is declared.
        assertEquals(12 + 16 * 12, bytes.length);
        // The header is four little-endian shorts and then an int: 300 is 0x012C, giving 44, 1,
        // and 400 is 0x0190, giving 144, 1. The last four bytes hold the count, 1.
        assertArrayEquals(new byte[] {1, 0, 2, 0, 44, 1, (byte) 144, 1, 1, 0, 0, 0}, Arrays.copyOf(bytes, 12));
        // The slot holds the four constructor values as shorts, then the key code KEY_ENTER, 0x0d
        // here, as four bytes.
        assertArrayEquals(new byte[] {5, 0, 6, 0, 7, 0, 8, 0, 0x0d, 0, 0, 0}, Arrays.copyOfRange(bytes, 12, 24));
        // Unused slots are all zeros; this checks the sixteenth.
        assertArrayEquals(new byte[12], Arrays.copyOfRange(bytes, 24 + 14 * 12, bytes.length));
    }

    @Test
    public void addPinBtnLayoutRefusesIndexPastCountAndBrokenLayout() {
        SoftPinpadLayout layout = new SoftPinpadLayout(0, 0, 0, 0, 2);
        // Index 2 is not below the declared count of 2, so the call answers 0x21.
        assertEquals(0x21, layout.addPinBtnLayout(2, new SoftPinpadLayout.PinButtonLayout()));
        layout.mBtnsNum = 3;
        // Once mBtnsNum is raised past the count the layout was built with, even index 0 is
        // refused with 0x2e.
        assertEquals(0x2e, layout.addPinBtnLayout(0, new SoftPinpadLayout.PinButtonLayout()));
    }

    @Test
    public void tusnInfoMatchesTheOffsetsManageTusnReads() {
        TusnInfo tusn = new TusnInfo();
        tusn.mTerminalType = 3;
        tusn.mTusn = "SN1".getBytes();
        tusn.mMac = new byte[] {9, 8};
        byte[] bytes = tusn.getBytes();
        // The struct is the terminal type, the TUSN length, a 64-byte TUSN field, the MAC length
        // and an 8-byte MAC field.
        assertEquals(4 + 4 + 64 + 4 + 8, bytes.length);
        assertEquals(3, Utils.getInt(bytes));
        // Bytes 4 to 8 hold the TUSN length, 3 for "SN1".
        assertEquals(3, Utils.getInt(Arrays.copyOfRange(bytes, 4, 8)));
        assertEquals("SN1", new String(bytes, 8, 3));
        // The MAC length, 2, sits at offset 72, right after the 64-byte TUSN field that starts at
        // 8.
        assertEquals(2, Utils.getInt(Arrays.copyOfRange(bytes, 72, 76)));
        assertArrayEquals(new byte[] {9, 8}, Arrays.copyOfRange(bytes, 76, 78));
    }
}
