// Stand-in for the vendor's core analytics SDK (com.cvent.analytics): where facts are posted.
package com.cvent.analytics

class CoreAnalyticsConfig(val url: String)
