/*
 * Gives the url that opens an item's screen.
 */
package com.pelnenix.bearing.client.model;

/**
 * An item that opens a screen through its nx:// (or web) url.
 */
public interface INavigable {
    String getUrl();
}
