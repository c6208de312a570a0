/*
 * Parcelable wrapper around a map from uid to traffic counters. writeToParcel writes a fixed
 * marker int, a version byte of 1 and the entry count. Then, for each uid, it writes the id
 * followed by rxBytes, rxPackets, txBytes and txPackets as longs. CREATOR reads the same sequence
 * back in the same order, so any change to one side must be mirrored on the other.
 */
package com.motorola.motocare.internal;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class UidDataStats implements Parcelable {

    private HashMap<Integer, Stats> mUidStats;

    public UidDataStats(HashMap<Integer, Stats> stats) {
        mUidStats = stats;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1296258372);
        dest.writeByte((byte) 1);
        // A null map is written as zero entries, so readers get an empty, non-null map.
        int size = mUidStats == null ? 0 : mUidStats.size();
        dest.writeInt(size);
        if (mUidStats != null) {
            for(Map.Entry<Integer, Stats> entry : mUidStats.entrySet()) {
                Integer uid = entry.getKey();
                dest.writeInt(uid.intValue());
                Stats stats = entry.getValue();
                dest.writeLong(stats.rxBytes);
                dest.writeLong(stats.rxPackets);
                dest.writeLong(stats.txBytes);
                dest.writeLong(stats.txPackets);
            }
        }
    }

    /**
     * Counters start at zero, which lets callers add straight into a freshly created instance.
     */
    public static final class Stats {
        public long rxBytes;
        public long rxPackets;
        public long txBytes;
        public long txPackets;
    }

    public static final Creator<UidDataStats> CREATOR = new Creator<UidDataStats>() {
        @Override
        public UidDataStats createFromParcel(Parcel source) {
            int magic = source.readInt();
            // A mismatched marker or version aborts with BadParcelableException before any entries
            // are read.
            if (magic != 1296258372) {
                throw new BadParcelableException("Invalid magic "+magic);
            }
            byte version = source.readByte();
            if (version != 1) {
                throw new BadParcelableException("Invalid version "+version+" 1");
            }

            HashMap<Integer, Stats> uidStats = new HashMap<Integer, Stats>();

            int size = source.readInt();
            // A count of zero or less yields an empty map; a uid repeated in the data keeps its
            // last counters.
            while (size > 0) {
                int uid = source.readInt();
                Stats stats = new Stats();
                stats.rxBytes = source.readLong();
                stats.rxPackets = source.readLong();
                stats.txBytes = source.readLong();
                stats.txPackets = source.readLong();
                uidStats.put(uid, stats);
                size--;
            }

            return new UidDataStats(uidStats);
        }

        @Override
        public UidDataStats[] newArray(int size) {
            return new UidDataStats[size];
        }
    };
}
