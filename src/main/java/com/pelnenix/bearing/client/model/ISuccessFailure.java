package com.pelnenix.bearing.client.model;

/**
 * Marker for screens that are told whether a background job (e.g. a map download) succeeded.
 */
public interface ISuccessFailure {
}
