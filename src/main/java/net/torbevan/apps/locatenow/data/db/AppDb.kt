package net.torbevan.apps.locatenow.data.db

import net.torbevan.data.base.db.PersisterDb

/**
 * Subclasses supply the single data access object through dao.
 */
abstract class AppDb : PersisterDb() {
    abstract val dao: AppDao
}
