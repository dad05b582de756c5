/*
 * Converts NfcTagInfo to and from a fixed binary tag layout protected by a CRC32. toByteArray
 * validates sizes, version and flags, fills a 4-byte-aligned buffer field by field and writes the
 * checksum into the first four bytes last. fromByteArray reads that checksum first, treats zero as
 * a blank tag, checks that the lengths fit the buffer, verifies the CRC, then rebuilds the flags,
 * counter, key id, user id and key. The UUID and checksum helpers use big-endian byte order on
 * both sides, so the two directions mirror each other.
 */
package com.norletor.commonframework.nfc;

import android.util.Log;

import com.norletor.commonframework.nfc.api.NfcTagInfo;
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags;
import com.norletor.commonframework.nfc.api.NfcTagInfoState;
import com.norletor.commonframework.nfc.api.NfcUserId;
import com.norletor.commonframework.util.HexUtils;

import java.util.UUID;
import java.util.zip.CRC32;

public final class NfcTagInfoSerializer {

    private static final String TAG = "NFCTagInfoSerializer";
    /**
     * Upper bound on the whole aligned buffer, header included, not only on the user id and key.
     */
    private static final int MAX_DATA_SIZE = 312;
    public static final int SUPPORTED_DATA_VERSION = 1;

    /**
     * Layout: CRC in bytes 0–3, sizes in 4–7, version and flags in 8–11, 16-byte counter in 12–27,
     * 16-byte key id in 28–43, then user id followed by key from 44. The checksum range starts at
     * the key id, so OFF_CRC32_DATA and OFF_KEYID share offset 28 and the counter lies outside it.
     */
    private static final int OFF_CRC32                  = 0;
    private static final int OFF_DATA_LEN               = 4;
    private static final int OFF_FLAG_VER               = 8;
    private static final int OFF_COUNTER                = 12;
    private static final int OFF_CRC32_DATA             = 28;
    private static final int OFF_KEYID                  = 28;
    private static final int OFF_DATA                   = 44;

    /**
     * Because the counter bytes lie before offset 28, they can be rewritten in a serialized buffer
     * without changing its stored CRC.
     */
    public static int getCounterOffset() {
        return OFF_COUNTER;
    }

    private NfcTagInfoSerializer() {
    }

    public static byte[] toByteArray(NfcTagInfo nfcTagInfo) {

        byte[] key = nfcTagInfo.getKey();
        NfcUserId userId = nfcTagInfo.getUserId();
        byte[] userIdBytes = userId.getBytes();

        // Example: a 16-byte key and 10-byte user id give 16 + 44 + 10 = 70; 70 % 4 is 2, so the
        // buffer becomes 70 + 2 = 72 bytes. The bytes between dataSize and the aligned size stay
        // zero.
        int dataSize = key.length + OFF_DATA + userIdBytes.length;
        int dataSizeAligned = dataSize % 4;
        dataSizeAligned = dataSize + (4 - dataSizeAligned);

        if (dataSizeAligned > MAX_DATA_SIZE) {
            throw new IllegalArgumentException("Nfc tag data could not be bigger than: " + MAX_DATA_SIZE);
        }

        Log.d(TAG, "toByteArray: dataSizeAligned=" + dataSizeAligned);

        // Each length is later stored in a single header byte, so anything above 255 could not be
        // written back.
        if (userIdBytes.length > 255) {
            throw new IllegalArgumentException("UserId length cannot be bigger than: " + 255);
        }

        if (key.length > 255) {
            throw new IllegalArgumentException("Key length cannot be bigger than: " + 255);
        }

        NfcTagInfoFlags nfcTagInfoFlags = nfcTagInfo.getFlags();
        if (nfcTagInfoFlags.getHardwareFlags() > 255) { throw new IllegalArgumentException("The hardware flags should fit in: 0xff"); }
        if (nfcTagInfoFlags.getUserFlags() > 255) { throw new IllegalArgumentException("The user flags should fit in: 0xff"); }

        byte[] data = new byte[dataSizeAligned];

        if (nfcTagInfo.getVersion() != 1) {
            throw new IllegalArgumentException("Version should be 1");
        }
        data[OFF_FLAG_VER + 0] = (byte) (nfcTagInfo.getVersion() & 0xff);
        data[OFF_FLAG_VER + 1] = (byte) (nfcTagInfoFlags.getHardwareFlags() & 0xff);
        data[OFF_FLAG_VER + 2] = (byte) 0; // reserved
        data[OFF_FLAG_VER + 3] = (byte) (nfcTagInfoFlags.getUserFlags() & 0xff);


        // Aligned total size goes into bytes 4–5 low byte first; bytes 6 and 7 hold the user id
        // and key lengths that fromByteArray uses to locate both fields.
        data[OFF_DATA_LEN + 0] = (byte) (dataSizeAligned & 0xff);
        data[OFF_DATA_LEN + 1] = (byte) ((dataSizeAligned >> 8) & 0xff);
        data[OFF_DATA_LEN + 2] = (byte) (userIdBytes.length & 0xff);
        data[OFF_DATA_LEN + 3] = (byte) (key.length & 0xff);

        // Counter and key id are written as 16 big-endian bytes each, which bytesToUUID reads back
        // in the same order.
        byte[] counterBytes = UUIDToBytes(nfcTagInfo.getCounter());
        System.arraycopy(counterBytes, 0, data, OFF_COUNTER, counterBytes.length);

        byte[] keyIdBytes = UUIDToBytes(nfcTagInfo.getKeyId());
        System.arraycopy(keyIdBytes, 0, data, OFF_KEYID, keyIdBytes.length);

        System.arraycopy(userIdBytes, 0, data, OFF_DATA, userIdBytes.length);
        System.arraycopy(key, 0, data, OFF_DATA + userIdBytes.length, key.length);

        CRC32 checksum = new CRC32();
        // dataSize minus 28 equals 16 for the key id plus the user id and key lengths, the same
        // span fromByteArray checks; for the example above that is 16 + 10 + 16 = 42, so padding
        // bytes are excluded.
        int crcCheckLen = dataSize - OFF_CRC32_DATA;
        try {
            checksum.update(data, OFF_CRC32_DATA, crcCheckLen);
        } catch (ArrayIndexOutOfBoundsException ignored) {
            
        }
        byte[] checksumBytes = checksumToBytes(checksum.getValue());
        // Written last because it covers bytes filled in above; stored big-endian in bytes 0–3.
        System.arraycopy(checksumBytes, 0, data, OFF_CRC32, checksumBytes.length);

        Log.d(TAG, "toByteArray: dataSize=" + crcCheckLen
                + " checkSumLong=0x" + Long.toHexString(checksum.getValue())
                + " checkSumBytes=" + HexUtils.byteArrayToHexString(checksumBytes, false)
        );
        return data;
    }

    public static NfcTagInfo fromByteArray(byte[] data) {

        if (data.length < OFF_DATA) {
            throw new IllegalArgumentException("data is too small. Min len is: " + OFF_DATA);
        }

        long checkSumData = bytesToChecksum(data);
        // A zero checksum marks a blank tag and is returned before any length or CRC check, so the
        // rest of the buffer is not read.
        if (checkSumData == 0) {
            return NfcTagInfo.create(NfcTagInfoState.Blank);
        }

        int dataSizeAligned = (data[OFF_DATA_LEN + 0] & 0xff) |
                ((data[OFF_DATA_LEN + 1] & 0xff) << 8);

        Log.d(TAG, "fromByteArray: dataSizeAligned=" + dataSizeAligned);

        // The aligned size is only compared against the buffer length; the field positions below
        // come from the per-field length bytes.
        if (dataSizeAligned > data.length) {
            throw new IllegalArgumentException("The application data len is: " + dataSizeAligned +
                    " but the read data len is: " + data.length);
        }

        int userIdLength = data[OFF_DATA_LEN + 2] & 0xff;
        int keyLength = data[OFF_DATA_LEN + 3] & 0xff;

        // CRC covers the 16-byte key id, the user id and the key
        int dataSizeCrc32Check = (userIdLength + 16 + keyLength);

        // Ensures the CRC update and the user id and key copies below stay inside the buffer.
        if (dataSizeCrc32Check + OFF_CRC32_DATA > data.length) {
            throw new IllegalArgumentException("The calculated data len eqauls to "
                + dataSizeCrc32Check + " but the received data is " + data.length);
        }

        Log.d(TAG, "fromByteArray: dataSize=" + dataSizeCrc32Check
                + " checkSum=0x" + Long.toHexString(checkSumData));

        CRC32 crc32Check = new CRC32();
        try {
            crc32Check.update(data, OFF_CRC32_DATA, dataSizeCrc32Check);
        } catch (ArrayIndexOutOfBoundsException ignored) {}
        if (checkSumData != crc32Check.getValue()) {
            throw new IllegalArgumentException("The calculated CRC32 is " + crc32Check.getValue() +
                    " but the CRC32 in the buffer is " + checkSumData);
        }

        int version = data[OFF_FLAG_VER + 0] & 0xff;
        // A newer version returns an invalid-version result instead of throwing; versions up to
        // the supported one are parsed.
        if (version > SUPPORTED_DATA_VERSION) {
            return NfcTagInfo.createInvalidVersion(version);
        }

        int hardwareFlags = data[OFF_FLAG_VER + 1] & 0xff;
        int reserved = data[OFF_FLAG_VER + 2] & 0xff;
        int applicationFlags = data[OFF_FLAG_VER + 3] & 0xff;
        // NfcTagInfoFlags.create takes the application flags first and the hardware flags second,
        // the reverse of their byte order in the header.
        NfcTagInfoFlags nfcTagInfoFlags = NfcTagInfoFlags.create(applicationFlags, hardwareFlags);
        if (reserved != 0) {
            throw new IllegalArgumentException("The reserved field is non zero");
        }

        byte[] counterBytes = new byte[16];
        System.arraycopy(data, OFF_COUNTER, counterBytes, 0, counterBytes.length);
        UUID counter = bytesToUUID(counterBytes);

        byte[] keyIdBytes = new byte[16];
        System.arraycopy(data, OFF_KEYID, keyIdBytes, 0, keyIdBytes.length);
        UUID keyId = bytesToUUID(keyIdBytes);

        byte[] userIdBytes = new byte[userIdLength];
        System.arraycopy(data, OFF_DATA, userIdBytes, 0, userIdBytes.length);
        NfcUserId userId = NfcUserId.create(userIdBytes);

        byte[] key = new byte[keyLength];
        System.arraycopy(data, OFF_DATA + userIdLength, key, 0, keyLength);

        return NfcTagInfo.create(
                nfcTagInfoFlags, version, counter, userId, keyId, key);
    }

    /**
     * Checksums the whole array and returns 4 big-endian bytes, the same format as the header's
     * CRC field.
     */
    public static byte[] computeCRC32(byte[] data) {
        CRC32 checksum = new CRC32();
        try {
            checksum.update(data, 0, data.length);
        } catch (ArrayIndexOutOfBoundsException ignored) { }
        return checksumToBytes(checksum.getValue());
    }

    /**
     * Big-endian: the most significant half fills bytes 0–7 and the least significant half bytes
     * 8–15, so a most significant half of 0x0102030405060708 gives bytes 01 through 08.
     */
    public static byte[] UUIDToBytes(UUID uuid) {
        byte[] bytesOut = new byte[16];

        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        for (int i = 7; i >= 0; msb >>= 8, i--) {
            bytesOut[i] = (byte) (msb & 0xffL);
        }
        for (int i = 15; i >= 8; lsb >>= 8, i--) {
            bytesOut[i] = (byte) (lsb & 0xffL);
        }

        return bytesOut;
    }

    /**
     * Inverse of UUIDToBytes; reads only the first 16 bytes of the array.
     */
    private static UUID bytesToUUID(byte[] data) {
        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++)
            msb = (msb << 8) | (data[i] & 0xff);
        for (int i = 8; i < 16; i++)
            lsb = (lsb << 8) | (data[i] & 0xff);
        return new UUID(msb, lsb);
    }

    /**
     * Keeps the low 32 bits of the value, enough for a CRC32, with byte 0 most significant.
     */
    private static byte[] checksumToBytes(long checkSum) {
        byte[] checkSumBytes = new byte[4];
        for (int i = 3; i >= 0; checkSum >>= 8, i--) {
            checkSumBytes[i] = (byte) (checkSum & 0xffL);
        }
        return checkSumBytes;
    }

    /**
     * Reads bytes 0–3 as an unsigned big-endian value, the inverse of checksumToBytes.
     */
    private static long bytesToChecksum(byte[] dataBytes) {
        long checkSum = 0;
        for (int i = 0; i < 4; i++) {
            checkSum = (checkSum << 8) | (dataBytes[i] & 0xff);
        }
        return checkSum;
    }
}
