/*
 * Replacement for the Goose article extractor (not served): its settings. The cache folder is kept
 * for callers; pages are not cached.
 */
package me.angrybyte.goose;

public class Configuration {

    final String _cacheDirectory;

    public Configuration(String cacheDirectory) {
        _cacheDirectory = cacheDirectory;
    }
}
