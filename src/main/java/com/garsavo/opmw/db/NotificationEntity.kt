package com.garsavo.opmw.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row of the `notification` table. No DAO reads or writes it yet; CellCastDatabase_Impl creates
 * it.
 */
@Entity(tableName = "notification")
data class NotificationEntity(@PrimaryKey var id: Int = 0)
