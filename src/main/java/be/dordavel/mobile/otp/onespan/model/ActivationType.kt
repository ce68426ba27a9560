/*
 * Two activation kinds, LICENSE and INSTANCE, carrying no extra data.
 */
package be.dordavel.mobile.otp.onespan.model

enum class ActivationType {
    LICENSE,
    INSTANCE
}
