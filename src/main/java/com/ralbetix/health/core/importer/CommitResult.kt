package com.ralbetix.health.core.importer

/** Counts of rows imported and rows skipped as duplicates by one commit. */
data class CommitResult(val imported: Int, val skippedDuplicates: Int)
