/*
 * Declares a callback with two success forms, one carrying a link string, plus a failure.
 */
package ro.daldalio.virtualcard.utils.huawei;

public interface ICallBack {
    void onSuccess(String link);

    void onSuccess();

    void onFailed();
}
