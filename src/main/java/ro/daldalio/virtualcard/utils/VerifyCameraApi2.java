/*
 * Reports whether the first camera listed by the camera2 service has FULL hardware support.
 * LEGACY, LIMITED or any other level, an empty camera list, or a CameraAccessException all return
 * false.
 */
package ro.daldalio.virtualcard.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

public class VerifyCameraApi2 {


    public static boolean verifyCameraApi2(Context context){
        boolean isCamera2Supported=false;
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId="";
            // Only the first id in the list is examined, and other cameras are ignored.
            String[] cameraIDs = manager.getCameraIdList();
            if(cameraIDs.length>0)
            {
                cameraId=cameraIDs[0];
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                // The Integer returned by get is unboxed into an int.
                int support = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if(support == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                {
                    isCamera2Supported=false;
                }
                else if(support == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                {
                    isCamera2Supported=false;
                }
                else
                {
                    // Only the exact FULL constant counts, so any level other than the two above
                    // also yields false.
                    isCamera2Supported = support == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
                }
            }

        } catch(CameraAccessException e) {
            e.printStackTrace();
        }

        return isCamera2Supported ;
    }
}
