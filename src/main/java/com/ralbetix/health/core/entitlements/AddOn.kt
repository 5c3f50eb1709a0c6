/*
 * Lists the optional add-ons. Entitlements.has matches an entry's id against the comma-separated
 * ids the gateway returned, so each id must match the server's spelling exactly.
 */
package com.ralbetix.health.core.entitlements

/** Optional add-ons, each with a stable id, a display title and a description. */
enum class AddOn(val id: String, val title: String, val blurb: String) {
    SYNC("sync", "Multi-branch sync", "Link branches to a central hub for combined dashboards and shared records."),
    /**
     * The id "ai" is shared with CreditType.AI, but unlocking (has) and the remaining credit
     * balance (aiCredits) are stored and checked separately.
     */
    AI("ai", "AI assistance", "Drafted clinical documentation, history summaries and intelligent search. Metered per use."),
    SMS("sms", "SMS & email reminders", "Appointment reminders and notifications to patients. Metered per message."),
    CLOUD_BACKUP("cloud_backup", "Cloud backup", "Encrypted off-site copies of your database. Local backup stays free forever; this adds hosted storage."),
    TELEMEDICINE("telemedicine", "Telemedicine & portals", "Video consultations plus patient and doctor web portals. Metered per minute."),
    REPORT_PACKS("report_packs", "Regulatory report packs", "Country-specific compliance and reporting templates, maintained as regulations change."),
    ;
}
