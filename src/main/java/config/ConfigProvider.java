package config;

/**
 * The app's configuration as the graph hands it out.
 */
public final class ConfigProvider {
}
