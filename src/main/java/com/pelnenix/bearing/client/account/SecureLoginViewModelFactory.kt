/*
 * Builds SecureLoginPromptViewModel by reflection, passing the stored event and short code to its
 * two-argument constructor; any other requested class is rejected.
 */
package com.pelnenix.bearing.client.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.model.LightWeightEvent

/**
 * VM Factory that constructs and gives a view model on request
 */
class SecureLoginViewModelFactory(private val lightWeightEvent: LightWeightEvent, private val shortCode: String?) :
        ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The prompt class is final, so in practice only that exact class passes this check.
        if (SecureLoginPromptViewModel::class.java.isAssignableFrom(modelClass)) {
            @Suppress("UNCHECKED_CAST")
            return modelClass.getConstructor(LightWeightEvent::class.java, String::class.java)
                    .newInstance(lightWeightEvent, shortCode)
        }
        throw IllegalArgumentException("View model ${modelClass.simpleName} doesn't match ${SecureLoginPromptViewModel::class.java.simpleName}")
    }
}
