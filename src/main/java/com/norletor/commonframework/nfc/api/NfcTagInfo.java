/*
 * Immutable, parcelable record of a tag's state, flags, version, counter, user id, key id and key
 * bytes. The public factories check the version and key length, then all lead to the private
 * constructor. The shortcut factories fill in zero flags, zero-valued UUIDs and an empty user id
 * and key. writeToParcel and CREATOR must handle the fields in the same order. equals and hashCode
 * cover the same seven fields, and the key is compared by content.
 */
package com.norletor.commonframework.nfc.api;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.norletor.commonframework.util.HexUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Wrapper around tag info
 */
public final class NfcTagInfo implements Parcelable {

    private final NfcTagInfoState mState;
    private final NfcTagInfoFlags mFlags;
    private final int mVersion;
    /**
     * The counter and key id are kept as ParcelUuid so they can go through writeParcelable; the
     * getters unwrap them back to UUID.
     */
    private final ParcelUuid mCounter;
    private final NfcUserId mUserId;
    private final ParcelUuid mKeyId;
    /**
     * The caller's array instance is stored as is and returned by getKey, so a change made through
     * either reference shows up here and shifts equals and hashCode.
     */
    private final byte[] mKey;

    /**
     * @param state   tag info state
     * @param flags   tag info flags
     * @param version should be in range [0-255]
     * @param counter counter value
     * @param userId  user id
     * @param keyId   key id
     * @param key     length should be in range [0-512]
     * @return tag info
     */
    public static NfcTagInfo create(NfcTagInfoState state, NfcTagInfoFlags flags, int version, UUID counter,
            NfcUserId userId, UUID keyId, byte[] key) {

        // The version must fit in one unsigned byte: 255 passes, while 256 or -1 throws.
        if (version < 0 || version > 255) {
            throw new IllegalArgumentException("version should be in range [0-255] but it is: " + version);
        }

        // A null key fails here with NullPointerException when its length is read. A 513-byte key
        // throws IllegalArgumentException, and an empty array is accepted.
        if (key.length < 0 || key.length > 512) {
            throw new IllegalArgumentException("key length should be in range [0-512] but it is: " + key.length);
        }

        return new NfcTagInfo(state, flags, version, counter, userId, keyId, key);
    }

    /**
     * @param flags   tag info flags
     * @param version should be in range [0-255]
     * @param counter counter value
     * @param userId  valid user id
     * @param keyId   key id
     * @param key     length should be in range [0-512]
     * @return valid tag info
     */
    public static NfcTagInfo create(NfcTagInfoFlags flags, int version, UUID counter, NfcUserId userId, UUID keyId,
            byte[] key) {
        // The state defaults to Valid; all other checks are those of the full factory.
        return create(NfcTagInfoState.Valid, flags, version, counter, userId, keyId, key);
    }

    /**
     * @param state generate default info with specific state
     */
    public static NfcTagInfo create(NfcTagInfoState state) {
        return createHelper(state, 0);
    }

    /**
     * @param version create invalid tag info only with specific version
     */
    public static NfcTagInfo createInvalidVersion(int version) {
        return createHelper(NfcTagInfoState.Invalid, version);
    }

    /**
     * This goes through create rather than the constructor, so the version is still range-checked;
     * createInvalidVersion(300) throws.
     */
    private static NfcTagInfo createHelper(NfcTagInfoState state, int version) {
        return create(state, NfcTagInfoFlags.create(0, 0), version, new UUID(0L, 0L), NfcUserId.create(new byte[0]),
                new UUID(0L, 0L), new byte[0]);
    }

    /**
     * No validation happens here; callers other than create, such as CREATOR, pass values straight
     * through.
     */
    private NfcTagInfo(NfcTagInfoState state, NfcTagInfoFlags flags, int version, UUID counter, NfcUserId userId,
            UUID keyId, byte[] key) {
        mState = state;
        mFlags = flags;
        mVersion = version;
        mCounter = new ParcelUuid(counter);
        mUserId = userId;
        mKeyId = new ParcelUuid(keyId);
        mKey = key;
    }

    public NfcTagInfoState getState() {
        return mState;
    }

    public NfcTagInfoFlags getFlags() {
        return mFlags;
    }

    public int getVersion() {
        return mVersion;
    }

    public UUID getCounter() {
        return mCounter.getUuid();
    }

    public NfcUserId getUserId() {
        return mUserId;
    }

    public UUID getKeyId() {
        return mKeyId.getUuid();
    }

    public byte[] getKey() {
        return mKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (state, flags, version, counter, user id, key id, key) is the read order
        // in createFromParcel; reordering either side corrupts unparceling.
        out.writeParcelable(mState, flags);
        out.writeParcelable(mFlags, flags);
        out.writeInt(mVersion);
        out.writeParcelable(mCounter, flags);
        out.writeParcelable(mUserId, flags);
        out.writeParcelable(mKeyId, flags);
        out.writeByteArray(mKey);
    }

    public static final Parcelable.Creator<NfcTagInfo> CREATOR = new Parcelable.Creator<NfcTagInfo>() {
        public NfcTagInfo createFromParcel(Parcel in) {

            final NfcTagInfoState state = in.readParcelable(NfcTagInfoState.class.getClassLoader());
            final NfcTagInfoFlags nfcTagFlags = in.readParcelable(NfcTagInfoFlags.class.getClassLoader());
            final int version = in.readInt();
            final ParcelUuid counter = in.readParcelable(ParcelUuid.class.getClassLoader());
            final NfcUserId userId = in.readParcelable(NfcUserId.class.getClassLoader());
            final ParcelUuid keyId = in.readParcelable(ParcelUuid.class.getClassLoader());
            final byte[] key = in.createByteArray();

            // Unparceled values bypass create, so the version and key length read from a parcel
            // are not range-checked.
            return new NfcTagInfo(state, nfcTagFlags, version, counter.getUuid(), userId, keyId.getUuid(), key);
        }

        public NfcTagInfo[] newArray(int size) {
            return new NfcTagInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null before the identity shortcut.
        if (!(o instanceof NfcTagInfo)) {
            return false;
        }

        if (this == o) {
            return true;
        }

        final NfcTagInfo info = (NfcTagInfo) o;

        // The counter and key id are compared as ParcelUuid fields, and the key element by
        // element, so two separate arrays with equal bytes count as equal.
        return Objects.equals(mState, info.getState())
                && Objects.equals(mFlags, info.getFlags())
                && mVersion == info.getVersion()
                && Objects.equals(mCounter, info.mCounter)
                && Objects.equals(mUserId, info.getUserId())
                && Objects.equals(mKeyId, info.mKeyId)
                && Arrays.equals(mKey, info.getKey());
    }

    @Override
    public int hashCode() {
        // Seeds 17 and multiplies by 31 over the same fields equals uses, so equal objects produce
        // equal hashes.
        int hash = 17;
        hash = hash * 31 + Objects.hashCode(mState);
        hash = hash * 31 + Objects.hashCode(mFlags);
        hash = hash * 31 + Integer.hashCode(mVersion);
        hash = hash * 31 + Objects.hashCode(mCounter);
        hash = hash * 31 + Objects.hashCode(mUserId);
        hash = hash * 31 + Objects.hashCode(mKeyId);
        hash = hash * 31 + Arrays.hashCode(mKey);
        return hash;
    }

    @Override
    public String toString() {
        // The key is printed as a hex string through HexUtils and the user id through getString; a
        // null flags or counter field would throw here.
        return "NfcTagInfo{"
                + "TagState=" + mState
                + ",Version=" + mVersion
                + ",Flags=" + mFlags.toString()
                + ",Counter=" + mCounter.toString()
                + ",UserId=" + mUserId.getString()
                + ",KeyId=" + mKeyId.toString()
                + ",PrivateKey=" + HexUtils.byteArrayToHexString(mKey, false)
                + "}";
    }
}
