/*
 * Wraps a receiver as a zero-argument callable that calls toggleFavorite on it; invoking casts the
 * receiver to ContactDetailViewModel, so any other receiver type throws ClassCastException.
 */
package com.brilevio.simplecontacts.ui.detail

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ContactDetailViewModel.toggleFavorite.
internal class ToggleFavoriteReference(receiver: Any?) : FunctionReferenceImpl(0,
    receiver, ContactDetailViewModel::class.java, "toggleFavorite", "toggleFavorite()V", 0),
    Function0<Any?> {
  public override fun invoke(): Unit { this.invokeToggle() }

  public fun invokeToggle() { (this.receiver as ContactDetailViewModel).toggleFavorite() }
}
