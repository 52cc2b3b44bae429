/*
 * Supplies a fresh NewInstanceFactory each time it is invoked, through a delegated lambda.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import androidx.lifecycle.ViewModelProvider

private object GuideViewModelFactoryProducer :
    () -> ViewModelProvider.Factory by { ViewModelProvider.NewInstanceFactory() }
