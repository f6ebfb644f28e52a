/*
 * Holds the product name and version that identify the Bitbucket binding to the cryptography
 * library.
 */
package net.brilara.snotify.bitbucket.common;

import net.brilara.cryptography.version.ProductInformation;

/**
 * Constants of the Bitbucket binding.
 */
public final class BitbucketConstants {
    public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation("snotify-bitbucket", "1.0.0");

    private BitbucketConstants() {
    }
}
