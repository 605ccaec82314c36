package ecom.connect

private val phoneNumberSeparators = Regex("[\\s()./-]")
private val phoneNumber = Regex("\\+?[0-9]{3,}")

/**
 * The number without separators, or null when the text is no phone number (a name, an e-mail
 * address).
 */
fun String.normalizePhoneNumber(): String? =
    replace(phoneNumberSeparators, "").takeIf { phoneNumber.matches(it) }

fun String.fixWindowsLineEndings(): String = replace("\r\n", "\n")
