/*
 * Holds fixed web addresses for the privacy policy and terms pages.
 */
package com.brivoto.vpn

object WebContentURL {
    val PRIVACY_POLICY = "https://content.example/vpn-privacy.html";
    val TERMS_OF_SERVICE = "https://content.example/terms.html";
}
