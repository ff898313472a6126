package flipboard.service

import com.trello.rxlifecycle4.LifecycleTransformer
import com.trello.rxlifecycle4.android.ActivityEvent
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import io.reactivex.rxjava3.core.Observable

/** For compose(): ends the stream when the activity whose lifecycle() this is stops or is destroyed. */
fun <T : Any> Observable<ActivityEvent>.bindTransformer(): LifecycleTransformer<T> = RxLifecycleAndroid.bindActivity(this)
