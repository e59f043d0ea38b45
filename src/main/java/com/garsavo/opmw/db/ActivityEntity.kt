package com.garsavo.opmw.db

import com.garsavo.opmw.containers.Activity

/**
 * The `activity` table's entity is the Activity container itself; ActivityDao_Impl reads and
 * writes its rows through it.
 */
typealias ActivityEntity = Activity
