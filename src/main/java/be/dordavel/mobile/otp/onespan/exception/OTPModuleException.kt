/*
 * An exception type with no message or cause of its own.
 */
package be.dordavel.mobile.otp.onespan.exception

class OTPModuleException : kotlin.Exception()
