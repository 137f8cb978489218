/*
 * Holds one global constant flag that never changes at run time.
 */
package config;

/**
 * Ad settings: this build asks for the ad service's test units.
 */
public final class AdConfig {
    public static final Boolean useTestAds = Boolean.TRUE;
}
