// Stand-in for the Tencent QQ open SDK: the listener of an authorisation.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
