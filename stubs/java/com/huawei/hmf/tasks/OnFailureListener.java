// Stand-in for Huawei HMF Tasks (not served by any registry): failure listener.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
