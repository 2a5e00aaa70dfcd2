package com.altatix.client.evtavo

/**
 * Describes how a plugin is installed: the transport it talks over, its working directory,
 * whether it is already installed, and the arguments it is started with.
 */
data class EvtaVoPluginInstall(
    val transport: String,
    val workDir: String,
    val installed: Boolean,
    val args: String,
)
