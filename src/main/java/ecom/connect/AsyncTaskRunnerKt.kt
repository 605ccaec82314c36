/*
 * Top-level shorthands that delegate to AsyncTaskRunner.run.
 */
package ecom.connect

import com.google.protobuf.GeneratedMessageV3

import ecom.connect.unitybridge.protobuf.NativePluginMessages

fun async(asyncOperation: () -> GeneratedMessageV3): Long {
    return AsyncTaskRunner.run(asyncOperation)
}

/**
 * Wraps a Unit operation so its reply carries the default Empty message as payload.
 */
fun asyncNoReturn(asyncOperation: () -> Unit): Long {
    return async {
        asyncOperation()
        NativePluginMessages.Empty.getDefaultInstance()
    }
}
