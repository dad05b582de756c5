/*
 * Checks NfcTagInfo creation limits and the byte layout that NfcTagInfoSerializer writes and
 * reads. The layout is a 44-byte header followed by the user id and key, padded to a multiple of
 * 4. Bytes 0 to 3 hold a CRC32 of bytes 28 to the unpadded end. Bytes 4 and 5 hold the total
 * length, low byte first, bytes 6 and 7 the two field lengths, byte 8 the version, and byte 10 a
 * reserved byte. Reading reports an all-zero buffer as Blank and a newer version as Invalid, and
 * throws IllegalArgumentException for every other fault. tag builds tags that differ only in
 * version and field lengths, filling every byte of each field with one value.
 */
package com.norletor.commonframework.nfc;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.norletor.commonframework.nfc.api.NfcTagInfo;
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags;
import com.norletor.commonframework.nfc.api.NfcTagInfoState;
import com.norletor.commonframework.nfc.api.NfcUserId;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NfcTagInfoSerializerTest {

    private static final UUID COUNTER = new UUID(0x0102030405060708L, 0x090a0b0c0d0e0f10L);
    private static final UUID KEY_ID = UUID.fromString("8c6f1d2e-3a4b-4c5d-9e6f-708192a3b4c5");

    private static NfcTagInfo tag(int version, int userIdLength, int keyLength) {
        byte[] key = new byte[keyLength];
        Arrays.fill(key, (byte) 0x5a);
        byte[] userId = new byte[userIdLength];
        Arrays.fill(userId, (byte) 'u');
        return NfcTagInfo.create(NfcTagInfoFlags.create(0x81, 0x42), version, COUNTER,
                NfcUserId.create(userId), KEY_ID, key);
    }

    private static void assertRejected(String reason, ThrowingRunnable call) {
        // Passes only when the call throws IllegalArgumentException and its message contains
        // reason; on failure the message is shown.
        String message = assertThrows(IllegalArgumentException.class, call).getMessage();
        assertTrue(message, message.contains(reason));
    }

    @Test
    public void tagInfoToBytesAndBackAndThroughAParcel() {
        NfcTagInfo info = NfcTagInfo.create(NfcTagInfoFlags.create(0x81, 0x42), 1, COUNTER,
                NfcUserId.create("anna".getBytes(StandardCharsets.UTF_8)), KEY_ID, new byte[] {9, 8, 7});
        byte[] data = NfcTagInfoSerializer.toByteArray(info);

        // 44 + 4 + 3 = 51, padded to 52; length low byte first, then the two field lengths.
        assertEquals(52, data.length);
        assertArrayEquals(new byte[] {52, 0, 4, 3, 1, 0x42, 0, (byte) 0x81}, Arrays.copyOfRange(data, 4, 12));
        // The counter's high half is written first, most significant byte first, so the byte at
        // the counter offset is COUNTER's leading 1.
        assertEquals(1, data[NfcTagInfoSerializer.getCounterOffset()]);
        assertArrayEquals(NfcTagInfoSerializer.computeCRC32(Arrays.copyOfRange(data, 28, 51)),
                Arrays.copyOfRange(data, 0, 4));

        NfcTagInfo read = NfcTagInfoSerializer.fromByteArray(data);
        assertEquals(info, read);
        assertEquals(NfcTagInfoState.Valid, read.getState());
        assertEquals("anna", read.getUserId().getString());
        assertEquals(0x81, read.getFlags().getUserFlags());

        Parcel parcel = Parcel.obtain();
        // writeToParcel leaves the position at the end; rewinding to 0 lets the CREATOR read from
        // the start.
        read.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NfcTagInfo unparcelled = NfcTagInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(info, unparcelled);
        assertEquals(info.hashCode(), unparcelled.hashCode());
        // Same lengths and version but other user id and key bytes: equality compares field
        // contents, not just sizes.
        assertNotEquals(info, tag(1, 4, 3));
    }

    @Test
    public void createChecksVersionAndKeyLength() {
        // create accepts versions 0 to 255 and keys up to 512 bytes; one step past either end
        // throws below.
        assertEquals(255, tag(255, 0, 512).getVersion());
        assertEquals(0, tag(0, 0, 0).getVersion());
        assertRejected("version should be", () -> tag(256, 0, 0));
        assertRejected("version should be", () -> tag(-1, 0, 0));
        assertRejected("key length", () -> tag(1, 0, 513));
        // createInvalidVersion applies the same 0 to 255 version check.
        assertRejected("version should be", () -> NfcTagInfo.createInvalidVersion(300));
    }

    @Test
    public void writingRejectsOtherVersionsAndOversizedData() {
        // Any version in range can be built, but only version 1 can be written.
        assertRejected("Version should be 1", () -> NfcTagInfoSerializer.toByteArray(tag(2, 4, 4)));
        // 44 + 20 + 247 = 311 pads to 312, the maximum; one more byte is too much.
        assertEquals(312, NfcTagInfoSerializer.toByteArray(tag(1, 20, 247)).length);
        // One more key byte makes 312 bytes before padding, and that is refused.
        assertRejected("could not be bigger", () -> NfcTagInfoSerializer.toByteArray(tag(1, 20, 248)));
        // User flags occupy the single byte 11, so 0x100 is refused at write time even though
        // create accepted it.
        assertRejected("user flags", () -> NfcTagInfoSerializer.toByteArray(NfcTagInfo.create(
                NfcTagInfoFlags.create(0x100, 0), 1, COUNTER, NfcUserId.create(new byte[0]), KEY_ID, new byte[0])));
    }

    @Test
    public void readingChecksCrcBlankVersionLengthsAndReservedByte() {
        byte[] good = NfcTagInfoSerializer.toByteArray(tag(1, 5, 16));

        byte[] blank = new byte[good.length];
        // An all-zero buffer of the same size is reported as a Blank tag rather than rejected.
        assertEquals(NfcTagInfo.create(NfcTagInfoState.Blank), NfcTagInfoSerializer.fromByteArray(blank));

        byte[] badCrc = good.clone();
        // Byte 50 lies in the CRC span from byte 28 on, so one flipped bit there fails the check.
        badCrc[50] ^= 1;
        assertRejected("CRC32", () -> NfcTagInfoSerializer.fromByteArray(badCrc));

        // The version byte lies outside the CRC: a newer one is reported, even with reserved set.
        byte[] newer = good.clone();
        newer[8] = 2;
        newer[10] = 1;
        // Version is checked before the reserved byte, so a newer version returns an Invalid tag
        // instead of throwing.
        NfcTagInfo invalid = NfcTagInfoSerializer.fromByteArray(newer);
        assertEquals(NfcTagInfoState.Invalid, invalid.getState());
        assertEquals(2, invalid.getVersion());

        byte[] reserved = good.clone();
        reserved[10] = 1;
        // With version 1, a nonzero reserved byte is refused; since byte 10 is outside the CRC
        // span, the CRC still matches.
        assertRejected("reserved", () -> NfcTagInfoSerializer.fromByteArray(reserved));

        // Shorter than the header, than the stored length, than the two field lengths.
        assertRejected("too small", () -> NfcTagInfoSerializer.fromByteArray(Arrays.copyOf(good, 43)));
        // Dropping 4 bytes leaves fewer than the 68 stored in bytes 4 and 5 (44 + 5 + 16 = 65,
        // padded to 68).
        assertRejected("application data len",
                () -> NfcTagInfoSerializer.fromByteArray(Arrays.copyOf(good, good.length - 4)));
        byte[] longKey = good.clone();
        longKey[7] = 40;
        // Byte 7 is the key length: 44 + 5 + 40 = 89 exceeds the stored 68.
        assertRejected("calculated data len", () -> NfcTagInfoSerializer.fromByteArray(longKey));
    }
}
