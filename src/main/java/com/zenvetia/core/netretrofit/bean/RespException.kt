/*
 * Lets error wrappers expose the exception that caused the failure.
 */
package com.zenvetia.core.netretrofit.bean

/**
 * 封装了异常的请求json解析异常
 */
interface RespException {
    fun getException(): Exception?
}
