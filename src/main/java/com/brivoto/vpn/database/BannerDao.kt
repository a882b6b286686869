/*
 * Room access to the banner table: bulk insert replacing rows whose key clashes, read every row,
 * and delete all, returning the deleted count.
 */
package com.brivoto.vpn.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.brivoto.vpn.repo.model.Banner

@Dao
interface BannerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(banners: List<Banner>)

    @Query("SELECT * from banner")
    fun getAllBanners(): List<Banner>

    @Query("DELETE FROM banner")
    fun deleteAll() : Int
}
