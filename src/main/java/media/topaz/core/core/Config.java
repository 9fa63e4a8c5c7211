/*
 * Supplies a single setting: the API server's base URL as a string.
 */
package media.topaz.core.core;

public interface Config {
    String getApiBaseUrl();
}
