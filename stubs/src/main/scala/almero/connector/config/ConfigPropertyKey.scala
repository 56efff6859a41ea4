// Stand-in for the host platform's connector SDK: only what the plug-in calls.
package almero.connector.config

/** The key under which a user's value for a connection property is given. */
final case class ConfigPropertyKey(key: String)
