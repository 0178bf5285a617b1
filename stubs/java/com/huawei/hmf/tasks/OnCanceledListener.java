// Stand-in for Huawei HMF Tasks (not served by any registry): cancel listener.
package com.huawei.hmf.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
