/*
 * Gives fragments a bind transformer for Flowables: upstream work subscribes on the io scheduler,
 * results arrive on the main thread, and the stream stops once a chosen lifecycle event reaches a
 * lazily built BehaviorProcessor.
 */
package com.brivoto.vpn.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers

open class BaseFragment : Fragment() {

  /**
   * The processor and its observer are created on the first bind call; as a BehaviorProcessor it
   * replays ON_DESTROY, so a stream bound after destruction ends at once.
   */
  private val lifecycleProcessor by lazy {
    val processor = BehaviorProcessor.create<Lifecycle.Event>()
    lifecycle.addObserver(object : LifecycleObserver {
      @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
      fun onDestroy() {
        processor.onNext(Lifecycle.Event.ON_DESTROY)
      }
    })
    return@lazy processor
  }

  fun <T> bind(event: Lifecycle.Event = Lifecycle.Event.ON_DESTROY) = FlowableTransformer<T, T> {
    it.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .takeUntil(lifecycleProcessor.filter { it == event })
  }
}
