/*
 * Loads carousel banners from the local database or the remote API, wrapping the results in
 * Resource. A successful remote response with data replaces the whole stored banner table before
 * being passed on.
 */
package com.brivoto.vpn.repo

import android.annotation.SuppressLint

import com.google.gson.Gson
import com.brivoto.vpn.App
import com.brivoto.vpn.network.ApiFactory
import com.brivoto.vpn.repo.model.Banner
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.repo.resource.mapResource

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

class BannerRepository(private val apis : ApiService = ApiFactory.getApiService(),
                       private val gson: Gson = Gson()) {

    /**
     * 更新banner
     */
    private fun saveAndUpdateBannersToDB(list: List<Banner>){
        // Delete runs before insert so the table holds exactly the latest list. Reversing the
        // order would wipe the new rows.
        App.app.brivoToDB.bannerDao().deleteAll()
        App.app.brivoToDB.bannerDao().insert(list)
    }

    /**
     * 从本地获取数据
     */
    fun getBannersFromLocal() : Flowable<Resource<List<Banner>>> {
        // The query runs when this method is called, on the caller's thread, not at subscription.
        // The Flowable only emits the list already read.
        val list = App.app.brivoToDB.bannerDao().getAllBanners()
        return Flowable.create({ emitter ->
            emitter.onNext(Resource.success(list))
            emitter.onComplete()
        }, BackpressureStrategy.MISSING)
    }

    /**
     * 从远程服务器获取数据
     */
    @SuppressLint("CheckResult")
    fun getBannersFromRemote() : Flowable<Resource<List<Banner>>>
                                            = apis.getBanners().mapResource(gson).map {
        // A null payload becomes an empty list and leaves the database unchanged. A non-null
        // payload is saved first and then passed through.
        if (it.data == null) {
            it.copy(data = emptyList())
        } else {
            saveAndUpdateBannersToDB(it.data!!)
            it.copy(data = it.data)
        }
    }


}
