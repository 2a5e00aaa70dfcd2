package com.altatix.client.evtavo

/** An app's acknowledgement of a focus request; carried by `EvtaVoInbound.FocusAck`. */
class EvtaVoFocusAck
