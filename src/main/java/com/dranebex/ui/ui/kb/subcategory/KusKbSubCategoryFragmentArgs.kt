package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The category screen's argument (Safe Args). "invalid_page", the default, means the category id
 * comes from the activity's intent instead.
 */
internal data class KusKbSubCategoryFragmentArgs(val categoryId: String = "invalid_page") : NavArgs {
    /**
     * A missing or null "categoryId" in the bundle falls back to the constructor's default,
     * "invalid_page".
     */
    companion object {
        // navArgs() finds this static method by reflection.
        @JvmStatic
        fun fromBundle(bundle: Bundle) = KusKbSubCategoryFragmentArgs(bundle.getString("categoryId", "invalid_page"))
    }
}
