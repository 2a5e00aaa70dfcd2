package com.altatix.process

/** A command to run: the program followed by its arguments. */
data class ProcessSpec(val command: List<String>)
