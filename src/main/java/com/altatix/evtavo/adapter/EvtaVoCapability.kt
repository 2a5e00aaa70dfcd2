/*
 * Lists five capability constants; the enum carries no data or behavior of its own.
 */
package com.altatix.evtavo.adapter

enum class EvtaVoCapability {
    INSPECT_UI_TO_CODE,
    LIVE_FOLLOW,
    CODE_TO_UI_HIGHLIGHT,
    CODE_TO_UI_REVEAL,
    ZERO_EDIT_ATTACH,
}
