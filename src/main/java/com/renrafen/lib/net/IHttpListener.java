package com.renrafen.lib.net;

/**
 * 网络请求结果的监听，不同的子接口对应不同的返回类型。
 */
interface IHttpListener<T> {}
