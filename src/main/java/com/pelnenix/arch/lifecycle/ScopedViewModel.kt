/*
 * Gives subclasses a coroutine scope bound to the view model's lifetime, whose coroutines are
 * cancelled when the view model is cleared.
 */
package com.pelnenix.arch.lifecycle

import androidx.lifecycle.ViewModel
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren

open class ScopedViewModel : ViewModel() {
    /**
     * Enables a way to cleanup pending [Job] on [ViewModel.onCleared].
     */
    private val job = SupervisorJob()

    /**
     * With the supervisor job, one failing child does not cancel its siblings or the scope.
     */
    protected val uiScope = CoroutineScope(Dispatchers.main + job)

    override fun onCleared() {
        super.onCleared()
        // Children are cancelled first, then the scope's job itself, so later launches in uiScope
        // are cancelled at once.
        uiScope.coroutineContext.cancelChildren()
        uiScope.coroutineContext.cancel()
    }
}
