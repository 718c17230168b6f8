/*
 * Gives code a typed handle to activity_tnk_embed's root FrameLayout; with no variables and no
 * observed fields, every binding step is a no-op and nothing is ever pending.
 */
package com.tnkfactory.offerrer.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * The binding of activity_tnk_embed, in the form that the data-binding compiler generates: the
 * layout has no variables, and its one view with an id is the root, contents.
 */
public class ActivityTnkEmbedBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout contents;

  public ActivityTnkEmbedBinding(DataBindingComponent bindingComponent, View root) {
    // The 0 is the count of observable local fields, which is why onFieldChange never has one to
    // report.
    super(bindingComponent, root, 0);
    // The cast throws ClassCastException if the layout's root is not a FrameLayout.
    contents = (FrameLayout) root;
  }
  @Override
  public void invalidateAll() {
  }
  @Override
  public boolean hasPendingBindings() {
    return false;
  }
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
  @Override
  protected void executeBindings() {
  }
} //class
