package com.pelnenix.bearing.client.eventguide.controller

import com.pelnenix.bearing.client.eventguide.guide.view.GuideFragment

/**
 * The phone home of an event (nx://home): the event guide card feed.
 */
class LaunchAreaFragment : GuideFragment()
