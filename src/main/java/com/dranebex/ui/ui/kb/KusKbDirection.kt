package com.dranebex.ui.ui.kb

import android.os.Bundle
import androidx.navigation.NavDirections

/**
 * One navigation action of the knowledge base screens with its arguments (Safe Args).
 */
internal class KusKbDirection(private val action: Int, private val args: Bundle = Bundle()) : NavDirections {
    /**
     * The id of an action in the navigation graph. The args default to an empty bundle for actions
     * without arguments.
     */
    override fun getActionId() = action

    override fun getArguments() = args
}
