package com.dranebex.core.adapters.moshi

/**
 * Named as the log tag of KusSettingsVersionJsonAdapter's errors.
 */
internal class KusPubnubAuthJsonAdapter
