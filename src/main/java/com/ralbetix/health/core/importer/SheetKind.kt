package com.ralbetix.health.core.importer

/** Kind of data a sheet holds. */
enum class SheetKind { PATIENTS, MEDICINES, MEDICATION_LINKS, UNRECOGNIZED }
