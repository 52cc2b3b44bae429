/*
 * Exception whose message names the URL of the failed request.
 */
package com.pelnenix.bearing.net.httpclient

class HttpRequestException(request: HttpRequest): Exception("Error for request ${request.url()}")
