// Stand-in for Huawei HMF Tasks (not served by any registry): success listener.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
