/*
 * Reads device contacts and contact photos, with each call wrapped in async. getContacts queries
 * contact IDs and display names. For each named contact it runs a second query for that contact's
 * phone numbers, then builds one AndroidContacts protobuf message.
 */
package ecom.connect.plugins

import android.provider.ContactsContract
import ecom.connect.BitmapUtils
import ecom.connect.ToAndroidImage
import ecom.connect.async
import ecom.connect.normalizePhoneNumber
import ecom.connect.query
import ecom.connect.unitybridge.PluginBase
import ecom.connect.unitybridge.UnityBridge
import ecom.connect.unitybridge.protobuf.NativePluginMessages
import android.content.ContentUris

class ContactsPlugin : PluginBase() {

    fun getContacts() = async {
        val contacts = NativePluginMessages.AndroidContacts.newBuilder()
        query(ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME))
            {
                val name = readString(ContactsContract.Contacts.DISPLAY_NAME)
                // Contacts whose display name reads as null are skipped, so they get no entry and
                // no phone query.
                if (name != null) {
                    val contactId = readLong(ContactsContract.Contacts._ID)
                    contacts.addContacts(
                        NativePluginMessages.AndroidContact.newBuilder()
                        .setAndroidContactId(contactId)
                        .setLocalName(name)
                        .addAllPhoneNumber(getPhoneNumbers(contactId))
                    )
                }
            }
        contacts.build()
    }

    /**
     * The stream opener is passed as a lambda, so it runs only if loadSquaredBitmap calls it; true
     * asks for the high-resolution photo when one exists.
     */
    fun getContactPhoto(contactID: Long, imageSize: Int) = async {
        BitmapUtils.loadSquaredBitmap(
            { ContactsContract.Contacts.openContactPhotoInputStream(
                UnityBridge.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID),
                true) },
            imageSize).ToAndroidImage()
    }

    private fun getPhoneNumbers(contactId: Long): List<String> {
        val phones = mutableListOf<String>()
        // Selects rows whose CONTACT_ID equals contactId, passed as a bound selection argument.
        // Numbers that read as null or normalize to null are dropped, so the list can be empty.
        query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
            arrayOf("$contactId"))
        { readString(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    ?.normalizePhoneNumber()
                    ?.let { phone -> phones.add(phone) } }
        return phones
    }

}
