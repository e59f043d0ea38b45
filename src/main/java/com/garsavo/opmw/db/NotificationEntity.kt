package com.garsavo.opmw.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row of the `notification` table, which CellCastDatabase_Impl creates. No DAO reads or writes it.
 */
@Entity(tableName = "notification")
data class NotificationEntity(@PrimaryKey var id: Int = 0)
