/*
 * Reads optional settings from app resources looked up by name at run time, so a missing entry
 * yields a default instead of failing to build. It also serves as its own Xiti configuration,
 * returning the exempt lists from string arrays.
 */
package com.evdarix.mlks.config

import android.content.Context
import com.evdarix.lib.mlkc.model.tracking.IXitiConfiguration

/**
 * The app's settings, read from its resources (res/values/kiosk_config.xml) by name: a number
 * that is not set reads -1, a text null, a flag false, a list empty.
 */
class KSConfiguration(private val context: Context) : IXitiConfiguration {
    val xitiConfiguration: IXitiConfiguration get() = this

    /**
     * The Xiti number and text lookups use the context passed as an argument, not the context held
     * by the instance.
     */
    fun xitiSiteID(context: Context): Int = integer(context, "xiti_site_id")

    fun xitiSiteLevel(context: Context): Int = integer(context, "xiti_level2")

    /**
     * A missing string resource gives null, where a missing number gives -1.
     */
    fun xitiSubdomain(context: Context): String? = id(context, "xiti_subdomain", "string").takeIf { it != 0 }?.let(context::getString)

    fun xitiPersistentIdentifier(): Boolean = flag("xiti_persistent_identifier")

    fun isConsentEnabled(): Boolean = flag("consent_enabled")

    fun isExemptModeEnabled(): Boolean = flag("consent_exempt_mode_enabled")

    override fun consentExemptProperties(): Array<String> = list("consent_exempt_properties")

    override fun consentExemptStorageFeatures(): Array<String> = list("consent_exempt_storage_features")

    /**
     * getIdentifier returns 0 when the app's package has no resource of that name and type. Every
     * helper treats 0 as unset and returns its default.
     */
    private fun id(context: Context, name: String, type: String) = context.resources.getIdentifier(name, type, context.packageName)

    private fun integer(context: Context, name: String) =
        id(context, name, "integer").takeIf { it != 0 }?.let(context.resources::getInteger) ?: -1

    private fun flag(name: String) = id(context, name, "bool").takeIf { it != 0 }?.let(context.resources::getBoolean) ?: false

    private fun list(name: String): Array<String> =
        id(context, name, "array").takeIf { it != 0 }?.let(context.resources::getStringArray) ?: emptyArray()
}
