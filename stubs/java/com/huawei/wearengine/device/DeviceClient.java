// Stand-in for Huawei WearEngine (not served by any registry): the watches bonded to the phone, which a test sets with setBondedDevices.
package com.huawei.wearengine.device;

import com.huawei.hmf.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceClient {
    private static final List<Device> bonded = new ArrayList<>();

    public static synchronized void setBondedDevices(Device... devices) {
        bonded.clear();
        bonded.addAll(Arrays.asList(devices));
    }

    public Task<Boolean> hasAvailableDevices() {
        synchronized (DeviceClient.class) {
            return Task.success(!bonded.isEmpty());
        }
    }

    public Task<List<Device>> getBondedDevices() {
        synchronized (DeviceClient.class) {
            return Task.success((List<Device>) new ArrayList<>(bonded));
        }
    }
}
