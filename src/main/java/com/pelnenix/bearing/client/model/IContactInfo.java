package com.pelnenix.bearing.client.model;

/**
 * Marker for models that carry contact information (address, phones, web sites, e-mail).
 */
public interface IContactInfo {
}
