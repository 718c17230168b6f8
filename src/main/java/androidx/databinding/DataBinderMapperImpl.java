/*
 * Tells DataBindingUtil which binding to build for an inflated layout: activity_tnk_embed gets an
 * ActivityTnkEmbedBinding, while any other layout id, any set of root views and any tag get null
 * or 0, so those layouts stay unbound.
 */
package androidx.databinding;

import android.view.View;

import com.tnkfactory.offerrer.R;
import com.tnkfactory.offerrer.databinding.ActivityTnkEmbedBinding;

/**
 * The mapper that DataBindingUtil looks up, in the form that the data-binding compiler generates,
 * for the app's one bound layout, activity_tnk_embed.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if(layoutId == R.layout.activity_tnk_embed) {
      return new ActivityTnkEmbedBinding(component, view);
    }
    return null;
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }
  @Override
  public int getLayoutId(String tag) {
    // the layout is a plain one, so no view carries a data-binding tag
    return 0;
  }
  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0, the id that stands for every variable, has a name.
    return localId == 0 ? "_all" : null;
  }
} //class
