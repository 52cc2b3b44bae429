/*
 * Wraps any throwable as an unchecked exception, keeping it as cause.
 */
package com.pelnenix.exception

class OutOfMemoryException(cause: Throwable) : RuntimeException(cause)
