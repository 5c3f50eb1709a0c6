package com.ralbetix.health

import com.ralbetix.health.core.auth.AuthService
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.db.Db
import java.nio.file.Files

/** Opens a fresh database in a temporary folder, optionally signed in as the seeded admin. */
fun freshDb(signInAdmin: Boolean = false) {
    Db.init(Files.createTempDirectory("astrid-test").toFile())
    Session.end()
    if (signInAdmin) Session.start(AuthService.login("admin", "admin123")!!)
}
