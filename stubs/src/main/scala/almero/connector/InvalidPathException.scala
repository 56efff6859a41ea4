// Stand-in for the host platform's connector SDK: only what the plug-in calls.
package almero.connector

import almero.connector.source.ZeePath

class InvalidPathException(val path: ZeePath, message: String)
  extends IllegalArgumentException(s"Invalid path '$path': $message")
