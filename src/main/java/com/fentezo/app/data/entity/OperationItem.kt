/*
 * Defines the Room table row for operation items. Each record is keyed by the string itemId, and
 * every other column is optional. The descriptive fields are nullable strings that default to
 * null, so a row can be built from itemId alone and filled in as values arrive, while number
 * defaults to 0. The last three fields track synchronization: a new row starts with syncStatus
 * "pending", with no syncedAt and no syncError.
 */
package com.fentezo.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Because itemId is the primary key, inserting a second item with an existing itemId conflicts
 * with the stored row, and the outcome depends on the conflict strategy of the inserting DAO
 * method. As a data class, a row is changed through copy(), for example to mark it synced, and
 * equality compares every column, including the sync fields. Room can store syncedAt only through
 * a TypeConverter for Date registered on the database.
 */
@Entity(tableName = "operation_items")
data class OperationItem(
    @PrimaryKey
    val itemId: String,                // Уникальный ID записи
    val aers: String? = null,
    val digestiya: String? = null,
    val formirivka: String? = null,
    val fraccia: String? = null,
    val free: String? = null,
    val griado_height: String? = null,
    val griado_shirina: String? = null,
    val heaght_plotnost_seed: String? = null,
    val idType: String? = null,
    val idk: String? = null,
    val kislota: String? = null,
    val kleikovina: String? = null,
    val kraxmal: String? = null,
    val linolevaya: String? = null,
    val livebacteria: String? = null,
    val machin: String? = null,
    val massa: String? = null,
    val mkch: String? = null,
    val nameFertilization: String? = null,
    val nameProtection: String? = null,
    val nature: String? = null,
    val norma: String? = null,
    val normaFertilization: String? = null,
    val normaProtection: String? = null,
    val norma_potato: String? = null,
    val notorganic: String? = null,
    val number: Int = 0,
    val numberHummant: String? = null,
    val numberHummantUnit: String? = null,
    val numberSeeds: String? = null,
    val numberWaters: String? = null,
    val oilData: String? = null,
    val olein: String? = null,
    val organic: String? = null,
    val ovoshiInput: String? = null,
    val parameters: String? = null,
    val plotnost: String? = null,
    val plotnost_seed: String? = null,
    val plotnost_sxema: String? = null,
    val plodoviiInput: String? = null,
    val posev: String? = null,
    val protein: String? = null,
    val reproducchia: String? = null,
    val saxar: String? = null,
    val seedType: String? = null,
    val selectedFertilizationId: String? = null,
    val selectedFertilizationName: String? = null,
    val selectedProtectionId: String? = null,
    val selectedProtectionName: String? = null,
    val siteVlajnost: String? = null,
    val siteXranenie: String? = null,
    val sort: String? = null,
    val sosHumant: String? = null,
    val sosNumber: String? = null,
    val sposob: String? = null,
    val sposobHummant: String? = null,
    val sposob_site: String? = null,
    val squer: String? = null,
    val strip_depth: String? = null,
    val strip_width: String? = null,
    val sxema: String? = null,
    val temperatura: String? = null,
    val typeOperation: String? = null, // Тип операции
    val uniqueInput: String? = null,
    val use_plotnost_seed: String? = null,
    val vinigradInput: String? = null,
    val vlajnost: String? = null,
    val watersFertilization: String? = null,
    val w_h_plotnost: String? = null,
    val xranenie: String? = null,
    val zadelka: String? = null,

    // ── Статус синхронизации ─────────────────────────────────────────────
    val syncedAt: Date? = null,
    val syncError: String? = null,
    val syncStatus: String? = "pending"
)
