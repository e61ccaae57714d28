package com.syvitia.a.b.a;

/**
 * The handle that each ApiCallBack is built with. Its callers only construct it.
 */
public class Recycler {
}
