package com.garsavo.opmw.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row of the `attributes` table. No DAO reads or writes it yet; CellCastDatabase_Impl creates it.
 */
@Entity(tableName = "attributes")
data class AttributesEntity(@PrimaryKey var id: Int = 0)
