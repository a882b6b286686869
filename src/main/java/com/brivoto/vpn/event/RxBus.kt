package com.brivoto.vpn.event

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object RxBus {

    val TAG = RxBus::class.java.simpleName

    private val disposablesMap: HashMap<Any, CompositeDisposable> by lazy { HashMap<Any, CompositeDisposable>() }

    /**
     * PublishSubject hands each event only to the observers subscribed when it is sent, and keeps
     * none. It is serialized so send can be called from several threads.
     */
    val rxBus: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) {
        rxBus.onNext(event)
    }
    
    inline fun <reified T : Any> observe(): Observable<T> {
        return rxBus.ofType(T::class.java)
    }

    /**
     * Subscriptions are grouped under their owner key so that unRegister can dispose all of them
     * at once.
     */
    internal fun register(owner: Any, disposable: Disposable) {
        var compositeDis = disposablesMap[owner]
        if (compositeDis == null) {
            compositeDis = CompositeDisposable()
        }
        compositeDis.add(disposable)
        disposablesMap[owner] = compositeDis
    }

    fun unRegister(owner: Any) {
        val compositeDis = disposablesMap[owner]
        if (compositeDis != null) {
            // Clearing disposes every subscription held for this owner before the entry is
            // dropped.
            compositeDis.clear()
            disposablesMap.remove(owner)
        }
    }

}

internal infix fun Disposable.registerInBus(owner: Any) {
    RxBus.register(owner, this)
}
