// Stand-in for Huawei WearEngine (not served by any registry): a bonded watch and the apps installed (and running) on it.
package com.huawei.wearengine.device;

import java.util.HashMap;
import java.util.Map;

public class Device {
    private final String name;
    private final int productType;
    private boolean connected;
    /** Installed apps by package name, to whether they are running. */
    private final Map<String, Boolean> apps = new HashMap<>();

    public Device(String name, int productType, boolean connected) {
        this.name = name;
        this.productType = productType;
        this.connected = connected;
    }

    public int getProductType() {
        return productType;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    public synchronized void installApp(String pkgName, boolean running) {
        apps.put(pkgName, running);
    }

    public synchronized boolean isInstalled(String pkgName) {
        return apps.containsKey(pkgName);
    }

    public synchronized boolean isRunning(String pkgName) {
        return Boolean.TRUE.equals(apps.get(pkgName));
    }

    @Override
    public String toString() {
        return "Device{" + name + ", productType=" + productType + ", connected=" + connected + "}";
    }
}
