/*
 * Converts text to and from the lowercase hex of its UTF-8 bytes, and checks whether a string is
 * made only of hex digits.
 */
package be.dordavel.mobile.otp.onespan.util

import java.util.regex.Pattern

object DigipassUtil {
    fun stringFromHex(string: String): String {
        var returnVal = ByteArray(0)
        var i = 0
        while (i < string.length) {
            // Odd-length input throws here; each digit pair becomes one UTF-8 byte, so "4142"
            // gives "AB".
            val subString = string.substring(i, i + 2)
            returnVal = returnVal + subString.toInt(16).toByte()
            i += 2
        }
        return String(returnVal, Charsets.UTF_8)
    }

    fun stringToHex(text: String): String {
        val hex = StringBuilder()
        for (byteValue in text.toByteArray(Charsets.UTF_8)) {
            // Negative bytes format as unsigned, so "é" (bytes C3 A9) gives "c3a9"; each byte
            // always takes two digits.
            hex.append(String.format("%02x", byteValue))
        }
        return hex.toString()
    }

    fun isHexadecimal(input: String): Boolean {
        val pattern = Pattern.compile("\\p{XDigit}+")
        val matcher = pattern.matcher(input)
        // The whole input must be hex digits, and "+" rejects the empty string; odd lengths still
        // pass.
        return matcher.matches()
    }


}
