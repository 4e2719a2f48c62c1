package com.zm.common

import androidx.fragment.app.Fragment

/**
 * The base of the route pages that the main activity hosts.
 */
open class BaseFragment : Fragment() {

    /** Returns true when the page handled Back itself. */
    open fun onBackPressed(): Boolean = false
}
