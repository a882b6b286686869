/*
 * Stores banners as Room rows; leaving cacheId at 0 lets Room generate the key.
 */
package com.brivoto.vpn.repo.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.brivoto.vpn.database.BrivoToTypeConverters

@Entity
@TypeConverters(BrivoToTypeConverters::class)
data class Banner(
    @PrimaryKey(autoGenerate = true)
    val cacheId: Int = 0,
    val title: String,
    val content: String,
    val type: String,
    val url: String?
) {
    /**
     * Expected type values; nothing enforces them on the String field.
     */
    object Type {
        const val IMAGE = "IMAGE"
        const val TEXT = "TEXT"
    }
}
