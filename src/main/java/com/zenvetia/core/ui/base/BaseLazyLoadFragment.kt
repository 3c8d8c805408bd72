/*
 * Calls onLazyLoad, which subclasses override, whenever the fragment is both resumed and marked
 * visible by setUserVisibleHint, checking after each of those two events.
 */
package com.zenvetia.core.ui.base

import java.util.HashMap

open class BaseLazyLoadFragment : BaseFragment() {
    private var isUserVisible: Boolean = false
    private var isResumed: Boolean = false

    private var cache: HashMap<*, *>? = null

    // 可见且已resume时触发懒加载
    private fun dispatchLazyLoad() = isUserVisible.and(isResumed).let {
        if (it) onLazyLoad()
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        dispatchLazyLoad()
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isUserVisible = isVisibleToUser
        dispatchLazyLoad()
    }

    open fun clearCache() {
        cache?.clear()
    }

    protected open fun onLazyLoad() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

}
