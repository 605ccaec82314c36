/*
 * Connects Android SMS to Unity through protobuf MessageWrapper messages sent with
 * UnityBridge.send. onInitialize registers three receivers: one forwards incoming SMS, and two
 * turn the sent and delivered broadcasts into SmsSendResult messages keyed by message id. sendSms
 * splits a body into parts and attaches pending intents for those two broadcasts, so its results
 * reach Unity only once onInitialize has run. loadConversations reads thread ids from the SMS
 * content provider, takes each thread's partner address from the inbox and collects its messages
 * newer than a timestamp.
 */
package ecom.connect.plugins

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import ecom.connect.DbRow
import ecom.connect.async
import ecom.connect.fixWindowsLineEndings
import ecom.connect.normalizePhoneNumber
import ecom.connect.queryFirst
import ecom.connect.unitybridge.PluginBase
import ecom.connect.unitybridge.UnityBridge
import ecom.connect.unitybridge.protobuf.NativePluginMessages
import ecom.connect.unitybridge.protobuf.NativePluginMessages.IncomingSms
import ecom.connect.unitybridge.protobuf.NativePluginMessages.SmsConversation
import ecom.connect.unitybridge.protobuf.NativePluginMessages.SmsConversations
import ecom.connect.unitybridge.protobuf.NativePluginMessages.SmsSendResult

class SMSPlugin : PluginBase() {
    /**
     * These two strings are used both as the intent actions in sendSms and as the receiver filters
     * in onInitialize, so they must stay equal.
     */
    private val SentAction = "sent"
    private val DeliveredAction = "delivered"

    override fun onInitialize() {
        registerBroadcastReceiver(Telephony.Sms.Intents.SMS_RECEIVED_ACTION) { intent: Intent ->
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            // One broadcast can hold several PDUs, and each is forwarded as its own IncomingSms,
            // so a multipart message can reach Unity as several messages.
            for (i in messages.indices) {
                val sms = messages[i]
                UnityBridge.send(NativePluginMessages.MessageWrapper.newBuilder()
                        .setIncomingSms(IncomingSms.newBuilder()
                                .setAddress(sms.originatingAddress)
                                .setBody(sms.messageBody)
                                .setDate(sms.timestampMillis)
                                .build()))
            }
        }
        // The sent callback reports sent only when the result code is OK; the delivered callback
        // reports sent set to true, and its code is only logged.
        registerBroadcastReceiver(SentAction) { intent: Intent ->
            val resultCode = this.resultCode
            // This text only feeds the log; codes not listed here become "DEFAULT".
            val message = when (resultCode) {
                Activity.RESULT_OK -> "OK"
                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Generic fail"
                SmsManager.RESULT_ERROR_RADIO_OFF -> "radio off"
                SmsManager.RESULT_ERROR_NULL_PDU -> "null pdu"
                SmsManager.RESULT_ERROR_NO_SERVICE -> "no service"
                else -> "DEFAULT"
            }
            Log.d("ConnectSMSPlugin", "Sms sent with result: $message")
            // The id is the messageID extra that sendSms put on the intent.
            UnityBridge.send(NativePluginMessages.MessageWrapper.newBuilder()
                    .setSmsSendResult(SmsSendResult.newBuilder()
                            .setId(intent.getStringExtra("messageID"))
                            .setSent(resultCode == Activity.RESULT_OK)
                            .setDelivered(false)))
        }
        registerBroadcastReceiver(DeliveredAction) { intent: Intent ->
            val resultCode = this.resultCode
            // As above, the mapped text is logged only.
            val message = when (resultCode) {
                Activity.RESULT_OK -> "OK"
                Activity.RESULT_CANCELED -> "Cancelled"
                else -> "DEFAULT"
            }
            Log.d("ConnectSMSPlugin", "Sms delivered with result: $message")
            UnityBridge.send(NativePluginMessages.MessageWrapper.newBuilder()
                    .setSmsSendResult(SmsSendResult.newBuilder()
                            .setId(intent.getStringExtra("messageID"))
                            .setSent(true)
                            .setDelivered(true)))
        }
    }

    /**
     * Returns the Long that async returns; the queries run inside the block. Only messages with
     * date_sent strictly after startTimestamp are included: with 1000, a message sent at 1001 is
     * kept and one sent at 1000 is dropped.
     */
    fun loadConversations(startTimestamp: Long): Long {
        return async {
            var uri = Uri.parse("content://sms/conversations")
            val projection = arrayOf("thread_id")
            val cursor = UnityBridge.getContentResolver().query(uri, projection, null, null, null)
            // The cursor is moved to the first row before the Array builder runs, and each builder
            // call reads the current row and then advances. That gives exactly count reads, and
            // none on an empty cursor.
            cursor!!.moveToFirst()
            val threadIDs = Array(cursor.count) {
                val row = DbRow(cursor)
                val id = row.readLong("thread_id")
                cursor.moveToNext()
                id
            }
            cursor.close()

            val builder = SmsConversations.newBuilder()
            for (i in threadIDs.indices) {
                val threadID = threadIDs[i]!!
                // The address comes only from inbox rows, so a thread with no received message is
                // skipped. A thread is also skipped when normalizePhoneNumber returns null.
                val address = getAddressFromThreadId(threadID) ?: continue
                val normalizedAddress = address.normalizePhoneNumber() ?: continue
                uri = Uri.parse("content://sms")
                // One query per thread; rows are ordered by date ascending.
                val messageCursor = UnityBridge.getContentResolver().query(
                        uri,
                        arrayOf("_id", "body", "type", "date", "date_sent", "read"),
                        "thread_id = ? and date_sent > ?",
                        arrayOf(threadID.toString(), startTimestamp.toString()),
                        "date asc")
                messageCursor!!.moveToFirst()
                // Inside this lambda, builder holds a built SmsMessage and shadows the outer
                // conversations builder.
                val messages = Array(messageCursor.count) {
                    val row = DbRow(messageCursor)
                    val builder = NativePluginMessages.SmsMessage.newBuilder()
                            .setId(row.readLong("_id")!!)
                            .setThreadId(threadID)
                            .setBody(row.readString("body")!!.fixWindowsLineEndings())
                            .setOutgoing(row.readInt("type") == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT)
                            .setDate(row.readLong("date")!!)
                            .setDateSent(row.readLong("date_sent")!!)
                            .setRead(row.readBool("read"))
                            .build()
                    messageCursor.moveToNext()
                    builder
                }
                messageCursor.close()
                // A conversation is added even when no message passes the timestamp filter,
                // leaving it with an empty list.
                builder.addConversations(SmsConversation.newBuilder()
                        .setThreadId(threadID)
                        .setPartnerPhoneNumber(normalizedAddress)
                        .addAllMessages(messages.asIterable())
                        .build())
            }
            builder.build()
        }
    }

    /**
     * Queries the inbox for the thread and reads the address column; a null result makes
     * loadConversations skip the thread.
     */
    private fun getAddressFromThreadId(threadID: Long): String? {
        return Uri.parse("content://sms/inbox").queryFirst(
                arrayOf("address"),
                "thread_id = ?",
                arrayOf(threadID.toString())) { readString("address") }
    }

    /**
     * Runs on the caller's thread, not through async; the outcome arrives later through the sent
     * and delivered receivers.
     */
    fun sendSms(messageID: String, receiverNumber: String, messageBody: String) {
        val context = UnityBridge.getActivity()
        val sentIntent = Intent(SentAction)
        sentIntent.putExtra("messageID", messageID)
        val deliveredIntent = Intent(DeliveredAction)
        deliveredIntent.putExtra("messageID", messageID)
        val smsManager = SmsManager.getDefault()
        // sendMultipartTextMessage needs one sent and one delivered intent per part, so both lists
        // are filled to the part count below.
        val messageparts = smsManager.divideMessage(messageBody)
        val sentIntents = ArrayList<PendingIntent>()
        val deliveredIntents = ArrayList<PendingIntent>()
        Log.d("ConnectSMSPlugin", "Sending message: messageparts=${messageparts.size}, messageID=$messageID, receiverNumber=$receiverNumber\n, messageBody=$messageBody")
        for (i in 0 until messageparts.size) {
            // Every part uses a request code taken from the message id with the same intent, so the
            // parts share one pending intent and each reports the same message id.
            sentIntents.add(PendingIntent.getBroadcast(context, messageID.hashCode(), sentIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            deliveredIntents.add(PendingIntent.getBroadcast(context, messageID.hashCode(), deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        }
        // The broadcasts fired for these pending intents carry messageID back to the receivers
        // registered in onInitialize.
        smsManager.sendMultipartTextMessage(receiverNumber, null, messageparts, sentIntents, deliveredIntents)
    }
}
