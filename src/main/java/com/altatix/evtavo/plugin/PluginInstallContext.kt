/*
 * Connection settings passed to a plugin install, with an optional library path.
 */
package com.altatix.evtavo.plugin

data class PluginInstallContext(
    val wsUrl: String,
    val tcpPort: Int,
    val token: String,
    val dylibPath: String? = null,
)
