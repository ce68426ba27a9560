package be.dordavel.mobile.otp.onespan.util

import java.util.regex.Pattern

object DigipassUtil {
    fun stringFromHex(string: String): String {
        var returnVal = ""
        var i = 0
        while (i < string.length) {
            // Odd-length input throws here; each digit pair becomes one char, so "4142" gives
            // "AB".
            val subString = string.substring(i, i + 2)
            returnVal = returnVal + subString.toInt(16).toChar()
            i += 2
        }
        return returnVal
    }

    fun stringToHex(text: String): String {
        val hex = StringBuilder()
        for (charVale in text.toCharArray()) {
            hex.append(Integer.toHexString(charVale.code))
        }
        return hex.toString()
    }

    fun isHexadecimal(input: String): Boolean {
        // Needs at least one digit, so empty input returns false.
        val pattern = Pattern.compile("\\p{XDigit}+")
        val matcher = pattern.matcher(input)
        return matcher.matches()
    }


}
