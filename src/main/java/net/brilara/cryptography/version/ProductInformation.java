/*
 * Holds a product's name and version exactly as given, with no checks. toString joins them with
 * one space, so name A and version 2 give "A 2".
 */
package net.brilara.cryptography.version;

/**
 * Name and version of a product.
 */
public class ProductInformation {
    private final String name;

    private final String version;

    public ProductInformation(final String name, final String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
