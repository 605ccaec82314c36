/*
 * Sends debug messages to logcat under the FacebookPlugin tag.
 */
@file:JvmName("FacebookGatewayKt")

package ecom.connect.multimessenger.facebook

import android.util.Log

fun log(s: String) = Log.d("FacebookPlugin", s)
