/*
 * Keeps an ordered set of network names without repeats, and ignores null when adding.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The social networks a share goes to (names as the server knows them, e.g. "COMPASS").
 */
public class SocialNetworkSelectionHandler {

    /**
     * LinkedHashSet keeps first-added order and drops repeats.
     */
    private final Collection<String> enabledSocialNetworks = new LinkedHashSet<>();

    public SocialNetworkSelectionHandler() {
    }

    @NonNull
    public Collection<String> getEnabledSocialNetworks() {
        // Returns the live set, not a copy, so callers see later changes and can also change it.
        return enabledSocialNetworks;
    }

    public void addNetwork(String network) {
        if (network != null) {
            enabledSocialNetworks.add(network);
        }
    }

    public void removeNetwork(String network) {
        enabledSocialNetworks.remove(network);
    }

    public boolean isEnabled(String network) {
        return enabledSocialNetworks.contains(network);
    }
}
