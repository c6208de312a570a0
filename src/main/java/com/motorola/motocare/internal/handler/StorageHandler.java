package com.motorola.motocare.internal.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

/**
 * Method handler for handling method calls to classes associated with storage.
 *
 */
public class StorageHandler extends MethodHandler {
    private static final String TAG = StorageHandler.class.getSimpleName();

    public StorageHandler(Context context) {
        super(context);
    }

    @Override
    public Bundle handleMethod(String method, Bundle b) {
        Bundle ret = null;

        if ("getSdCardPath".equals(method)) {
            ret = getSdCardPath();
        } else if ("getVolumeState".equals(method)) {
            ret = getVolumeState(b);
        } else {
            Log.e(TAG, "Unknown method call: " + method);
        }

        return ret;
    }

    /**
     * Gets the SDCard path for the device by wrapping StorageManager's getVolumeList() method.
     * @return a Bundle with the SDCard path of the device.
     */
    private Bundle getSdCardPath() {
        Bundle ret = null;

        StorageManager storageManager =
                (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);

        StorageVolume[] volumes = storageManager.getVolumeList();

        if (volumes != null) {
            for (StorageVolume volume : volumes) {
                if (isSdCard(volume)) {
                    ret = new Bundle();
                    ret.putInt("method_version", 1);
                    ret.putString("return_value", volume.getPath());
                    break;
                }
            }
        } else {
            Log.e(TAG, "Unable to get volume list while trying to get sdcard path.");
        }
        return ret;
    }

    /**
     * Extracts out whether or not the volume passed in corresponds to what an sd card
     * likely would look like based on the path of /sdcard (or some variation of this)
     * on the device firmware. Sd card storage volumes are taken to be removable, not emulated,
     * and contain "sdcard" in some capacity in the its path string.
     *
     * @param volume StorageVolume object corresponding to a storage volume in the system.
     * @return true if there is an sd card volume in the storage volume's physical path; false
     *         otherwised.
     */
    private boolean isSdCard(StorageVolume volume) {
        boolean ret = false;
        if (volume != null) {
            String volumePath = volume.getPath();
            if (volumePath != null) {
                if (volumePath.toLowerCase().contains("sdcard") && !volume.isEmulated() &&
                        volume.isRemovable()) {
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                Log.e(TAG, "isSdCard(): Volume has null path.");
            }
        } else {
            Log.e(TAG, "isSdCard(): Passed in volume is null.");
        }
        return ret;
    }

    /**
     * Gets the volume state of the volume corresponding to the path given. Looks for a string called
     * "volume_path" in the Bundle passed in to indicate the path of the volume.
     * @param b a bundle containing a "volume_path" string indicating which storage volume to get.
     * @return a Bundle holding the volume state of the volume (mounted, not even present,
     *         etc.), or null if the bundle or the path is missing.
     */
    private Bundle getVolumeState(Bundle b) {
        Bundle ret = null;

        if (b != null) {
            String volumePath = b.getString("volume_path");

            // If there is no path string passed in, we assume that this call will
            // not succeed and return null.
            if (volumePath != null && !volumePath.isEmpty()) {
                StorageManager storageManager =
                        (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);

                ret = new Bundle();
                ret.putInt("method_version", 1);
                ret.putString("return_value",
                        storageManager.getVolumeState(volumePath));
            }
        } else {
            Log.e(TAG, "getVolumeState(): Passed in bundle is null.");
        }
        return ret;
    }
}
