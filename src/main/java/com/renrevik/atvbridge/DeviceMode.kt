package com.renrevik.atvbridge

/** The kind of device the bridge forwards to; Bridge stores its name. */
enum class DeviceMode { APPLE_TV, ROKU }
