/*
 * Receives the result code and message text of an asynchronous SDK call.
 */
package com.vellatia.sdk.external;

public interface Callback {

    void onResult(TKUserServiceCode code, String msg);

}
