package com.dranebex.ui.model

import java.io.Serializable

/**
 * Attributes to describe a new conversation with. It travels as a navigation argument from the
 * chat history to the chat screen, so it is Serializable.
 */
internal class KusDescribeAttributes : Serializable
