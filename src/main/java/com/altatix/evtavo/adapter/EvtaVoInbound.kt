/*
 * Defines the closed set of inbound messages as data classes under one sealed interface, so an
 * exhaustive when can match each kind.
 */
package com.altatix.evtavo.adapter

import com.altatix.client.evtavo.EvtaVoEvent
import com.altatix.client.evtavo.EvtaVoFocusAck

sealed interface EvtaVoInbound {
    /**
     * Only root and activeRoute may be omitted; they default to null.
     */
    data class Hello(
        val token: String,
        val targetId: String,
        val name: String,
        val root: String? = null,
        val activeRoute: String? = null,
    ) : EvtaVoInbound

    data class Event(val event: EvtaVoEvent) : EvtaVoInbound

    data class FocusAck(val ack: EvtaVoFocusAck) : EvtaVoInbound

    data class RouteChanged(
        val targetId: String,
        val activeRoute: String,
    ) : EvtaVoInbound

    data class Bye(val targetId: String) : EvtaVoInbound
}
