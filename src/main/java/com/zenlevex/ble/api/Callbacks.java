/*
 * Groups callback interfaces; BooleanCallback delivers a Result2 carrying a Boolean.
 */
package com.zenlevex.ble.api;

public interface Callbacks {

    interface BooleanCallback {
        /**
         * 结果回调
         *
         * @param result
         */
        void onResult(Result2<Boolean> result);
    }
}
