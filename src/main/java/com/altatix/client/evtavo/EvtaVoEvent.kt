package com.altatix.client.evtavo

/** An event that a running app reports to the client; carried by `EvtaVoInbound.Event`. */
class EvtaVoEvent
