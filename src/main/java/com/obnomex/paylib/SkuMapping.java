/*
 * Interface with no methods; DictionarySkuMapping implements it, and SkuItem casts it to that
 * class.
 */
package com.obnomex.paylib;

public interface SkuMapping
{
}
