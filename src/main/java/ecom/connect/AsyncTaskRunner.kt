/*
 * Runs supplied operations one at a time on a background thread and sends each outcome to Unity as
 * an AsyncResult inside a MessageWrapper. run returns a call id at once. The result carries that
 * id, and cancel uses it to drop a call before it starts. The id map is shared with the worker
 * thread and serves as a set.
 */
package ecom.connect

import android.util.Log

import com.google.protobuf.GeneratedMessageV3

import ecom.connect.unitybridge.UnityBridge
import ecom.connect.unitybridge.protobuf.NativePluginMessages

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

object AsyncTaskRunner {
    /**
     * Incremented before use, so ids start at 1.
     */
    private val nextCallId = AtomicLong()
    private val queuedAsyncOperations = ConcurrentHashMap<Long, Unit>()
    private val threadPool: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Has no effect once the worker has taken the call, because the worker removes the id itself
     * before running the operation.
     */
    fun cancel(callId: Long) {
        queuedAsyncOperations.remove(callId)
    }

    fun run(asyncOperation: () -> GeneratedMessageV3): Long {
        val id = nextCallId.incrementAndGet()
        queuedAsyncOperations[id] = Unit
        threadPool.execute {
            // A cancelled call is no longer queued and is skipped
            if (queuedAsyncOperations.containsKey(id)) {
                queuedAsyncOperations.remove(id)
                val resultBuilder = NativePluginMessages.AsyncResult.newBuilder()
                resultBuilder.setCallId(id)
                // Elapsed time covers both the operation and the serializing of its result.
                val start = System.currentTimeMillis()
                try {
                    val result = asyncOperation()
                    resultBuilder.setPayload(result.toByteString())
                } catch (ex: Exception) {
                    Log.d("Unity", "CRASH!111")
                    for (s in ex.stackTrace) {
                        Log.d("Unity", s.className + "." + s.methodName + " (" + s.fileName + ": " + s.lineNumber + ")")
                    }
                    // The text is the class name plus the message, or toString when the message is
                    // null.
                    resultBuilder.setException("${ex::class.java.name}: ${ex.message ?: ex.toString()}")
                }

                resultBuilder.setElapsedMs(System.currentTimeMillis() - start)
                val wrapperBuilder = NativePluginMessages.MessageWrapper.newBuilder()
                wrapperBuilder.setAsyncResult(resultBuilder.build())
                UnityBridge.send(wrapperBuilder)
            }
        }
        return id
    }
}
