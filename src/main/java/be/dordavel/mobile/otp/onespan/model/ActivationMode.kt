/*
 * Two activation modes, offline and online, as plain enum constants.
 */
package be.dordavel.mobile.otp.onespan.model

enum class ActivationMode {
    OFFLINE_ACTIVATION,
    ONLINE_ACTIVATION
}
