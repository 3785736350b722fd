// Stand-in for the Tencent QQ open SDK: the error an authorisation reports (the stand-in reports none).
package com.tencent.tauth;

public class UiError {
}
