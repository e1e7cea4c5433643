/*
 * Binds a LoadingActivity's two views: bind finds list_view and ivRefresh in the source through
 * the ButterKnife finder, casts them and stores them on the target, and unbind clears them.
 */
package com.home;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.ledlamp.R;

public class LoadingActivity$$ViewBinder<T extends com.home.LoadingActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field name is used in the error raised when the required view is absent.
    view = finder.findRequiredView(source, R.id.list_view, "field 'list_view'");
    target.list_view = finder.castView(view, R.id.list_view, "field 'list_view'");
    view = finder.findRequiredView(source, R.id.ivRefresh, "field 'ivRefresh'");
    target.ivRefresh = finder.castView(view, R.id.ivRefresh, "field 'ivRefresh'");
  }

  @Override public void unbind(T target) {
    // Nulling both fields drops the activity's references to its views.
    target.list_view = null;
    target.ivRefresh = null;
  }
}
