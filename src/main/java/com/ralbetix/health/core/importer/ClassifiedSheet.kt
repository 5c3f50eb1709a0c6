package com.ralbetix.health.core.importer

/** One sheet of the workbook classified for the branch-backup flow. */
data class ClassifiedSheet(val name: String, val kind: SheetKind, val rowCount: Int)
