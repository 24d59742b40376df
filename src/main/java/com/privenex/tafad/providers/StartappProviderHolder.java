/*
 * Holds one StartappProvider in a final field set at construction.
 */
package com.privenex.tafad.providers;

class StartappProviderHolder {
    final StartappProvider provider;

    StartappProviderHolder(StartappProvider provider) {
        this.provider = provider;
    }
}
