/*
 * Serializable holder for one usage report, listing each package's launch count, name and usage
 * time.
 */
package com.motorola.motocare.internal.appusage;

import java.io.Serializable;
import java.util.LinkedList;

public class AppUsageData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final LinkedList<PackageData> mUsageData = new LinkedList<PackageData>();

    /**
     * Returns the live list, not a copy, so callers fill the report in place.
     */
    public LinkedList<PackageData> getUsageData() {
        return mUsageData;
    }

    public static final class PackageData implements Serializable {
        private static final long serialVersionUID = 1L;
        public int mLaunchCount;
        public String mPackageName;
        public long mUsageTime;
    }
}
