/*
 * Contract for anything that supplies a user-agent string when asked.
 */
package app.useragent;

public interface UserAgentSource {
    String getUserAgent();
}
