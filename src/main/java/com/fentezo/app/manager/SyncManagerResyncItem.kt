/*
 * Re-sends one stored record to the server on demand and marks it synced once the server accepts
 * it. The type string picks the table. The record is read by id through the app DAO, copied field
 * by field into a JSONObject, and handed to sendToServer, which posts it and reports success. Only
 * after that is the row's status written back with the current time. All of this runs on the IO
 * dispatcher, and a missing row, an unknown type or a rejected request returns false without
 * writing to the database.
 */
package com.fentezo.app.manager

import android.util.Log
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Повторная синхронизация конкретного элемента
 */
suspend fun SyncManager.resyncItem(type: String, itemId: String): Boolean = withContext(Dispatchers.IO) {
    // The try covers the lookup, the JSON building, the network call and the status update, so a
    // DAO or JSON failure becomes a false result and does not reach the caller.
    try {
        // Only "uploadItem" and "operationItem" are handled here; any other type string falls to
        // the else branch and returns false, including "messageItem" and "mediaItem", which
        // updateSyncStatus does accept.
        when (type) {
            "uploadItem" -> {
                // A null result means no row has this id, and the branch then returns false
                // without contacting the server.
                val item = database.appDao().getUploadItemById(itemId)
                if (item != null) {
                    // With org.json, putting a null value removes the key, so a null field is
                    // simply absent from the payload rather than sent as JSON null.
                    val json = JSONObject().apply {
                        put("type", item.type)
                        // The row's own id travels under the key "id_type", whereas the operation
                        // branch fills the same key from idType.
                        put("id_type", item.id)
                        put("description", item.desc)
                        put("fieldName", item.fieldName)
                        put("idField", item.idField)
                        put("startCoordinate", item.startCoordinate)
                        put("endCoordinate", item.endCoordinate)
                        put("nameVariant", item.nameVariant)
                        put("number", item.number)
                        put("user", item.userId)

                        put("date", item.date)
                        put("fileNames", item.fileNames)
                        put("parameters", item.parameters)
                        put("problems", item.problems)
                        // Keys are sent exactly as written here, so renaming any key string
                        // changes what the server receives.
                        put("categoriy", item.categoriy)

                        put("hummingField", item.hummingField)
                        put("tempField", item.tempField)


                        put("sortField",item.sortField)
                        put("dateStop",item.dateStop)
                    }

                    // sendToServer counts only an HTTP 200 response as success; any other status
                    // and any network error both come back as false.
                    val success = sendToServer(json)
                    if (success) {
                        // The status is written only after acceptance: "synced", the current time
                        // and a null error, the same values updateSyncStatus writes on success. On
                        // failure this branch leaves the stored status untouched.
                        database.appDao().updateUploadItemStatus(itemId, "synced", Date(), null)
                    }
                    success
                } else false
            }
            "operationItem" -> {
                // Same pattern as the upload branch: a missing operation row returns false before
                // any request is made.
                val item = database.appDao().getOperationItemById(itemId)
                if (item != null) {
                    // Every operation field is copied under its own key with no validation, and a
                    // null one is left out of the object.
                    val json = JSONObject().apply {
                        put("typeOperation", item.typeOperation)
                        put("parameters", item.parameters)
                        put("id_type", item.idType)

                        put("strip_width",item.strip_width)
                        put("strip_depth",item.strip_depth)
                        put("machin", item.machin)
                        put("norma", item.norma)

                        put("nameProtection", item.nameProtection)
                        put("normaProtection", item.normaProtection)
                        put("normaFertilization", item.normaFertilization)
                        put("number", item.number)
                        put("selectedProtectionId", item.selectedProtectionId)
                        put("selectedProtectionName", item.selectedProtectionName)
                        put("nameFertilization", item.nameFertilization)
                        put("selectedFertilizationId", item.selectedFertilizationId)
                        put("selectedFertilizationName", item.selectedFertilizationName)
                        put("siteXranenie", item.siteXranenie)
                        put("vlajnost", item.vlajnost)
                        put("temperatura", item.temperatura)
                        put("numberWaters", item.numberWaters)
                        put("sposob", item.sposob)
                        put("numberHummant", item.numberHummant)
                        put("numberHummantUnit", item.numberHummantUnit)
                        put("sposobHummant", item.sposobHummant)
                        put("xranenie", item.xranenie)
                        put("protein", item.protein)
                        put("kleikovina", item.kleikovina)
                        put("nature", item.nature)
                        put("massa", item.massa)
                        put("idk", item.idk)
                        put("kraxmal", item.kraxmal)
                        put("sosHumant", item.sosHumant)
                        put("sosNumber", item.sosNumber)
                        put("oilData", item.oilData)
                        put("olein", item.olein)
                        put("linolevaya", item.linolevaya)
                        put("fraccia", item.fraccia)
                        put("saxar", item.saxar)
                        put("norma_potato", item.norma_potato)
                        put("siteVlajnost", item.siteVlajnost)
                        put("kislota", item.kislota)
                        put("mkch", item.mkch)

                        put("watersFertilization", item.watersFertilization)
                        put("livebacteria", item.livebacteria)
                        put("sort", item.sort)
                        put("reproducchia", item.reproducchia)
                        put("seedType", item.seedType)
                        put("numberSeeds", item.numberSeeds)
                        put("zadelka", item.zadelka)
                        put("posev", item.posev)
                        put("plotnost", item.plotnost)
                        put("plotnost_seed", item.plotnost_seed)
                        put("use_plotnost_seed", item.use_plotnost_seed)
                        put("w_h_plotnost", item.w_h_plotnost)
                        put("heaght_plotnost_seed", item.heaght_plotnost_seed)


                        put("sposob_site", item.sposob_site)
                        put("sxema", item.sxema)
                        put("plotnost_sxema", item.plotnost_sxema)
                        put("squer", item.squer)

                        put("griado_shirina", item.griado_shirina)
                        put("griado_height", item.griado_height)
                        put("uniqueInput", item.uniqueInput)

                        put("aers", item.aers)
                        put("free", item.free)
                        put("formirivka", item.formirivka)
                        put("organic", item.organic)

                        put("digestiya", item.digestiya)
                        put("notorganic", item.notorganic)
                        put("plodoviiInput",item.plodoviiInput)
                        put("vinigradInput",item.vinigradInput)
                        put("ovoshiInput",item.ovoshiInput)
                    }

                    val success = sendToServer(json)
                    if (success) {
                        // Marks the operation row synced with the current time and no error,
                        // mirroring the upload branch.
                        database.appDao().updateOperationItemStatus(itemId, "synced", Date(), null)
                    }
                    success
                } else false
            }
            else -> false
        }
    } catch (e: Exception) {
        // Exceptions from the DAO, the JSON building or the status update are logged with their
        // stack trace and reported as false. sendToServer catches its own network errors, so those
        // arrive here as a plain false instead.
        Log.e("SyncManager", "Resync failed", e)
        false
    }
}
