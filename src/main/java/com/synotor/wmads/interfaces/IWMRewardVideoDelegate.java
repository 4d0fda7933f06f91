/*
 * Declares nothing; the tests pass null for it.
 */
package com.synotor.wmads.interfaces;

public interface IWMRewardVideoDelegate {
}
