package com.zenvetia.core.utils

/**
 * Folders under the storage root of StorageUtils.
 */
object StoragePaths {
    /** The action-log folder, one level, with both slashes. */
    val actionDir = "/useraction/"
}
