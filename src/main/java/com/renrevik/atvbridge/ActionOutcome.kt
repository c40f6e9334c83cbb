package com.renrevik.atvbridge

/** What a dispatched action came to, as the HTTP bridge sends it back to the watch. */
data class ActionOutcome(
    val status: String,
    val mode: String,
    val target: String,
    val url: String? = null,
    val error: String? = null,
)
