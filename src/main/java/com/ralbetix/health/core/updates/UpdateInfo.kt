/*
 * One release offered by the manifest; missing notes or url become empty strings.
 */
package com.ralbetix.health.core.updates

data class UpdateInfo(val version: String, val notes: String, val downloadUrl: String)
