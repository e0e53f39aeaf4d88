/*
 * Wraps the activity_main layout in typed references to its views. inflate inflates the layout
 * without attaching it, adds it to a parent only on request, then hands the root to bind. bind
 * casts the root to the container, looks up each remaining child by id and builds the binding only
 * when all seven are found; otherwise it throws and names the first missing id.
 */
package com.talbeto.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbeto.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView errorTitle;

  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final LinearLayout loadingView;

  @NonNull
  public final LinearProgressIndicator pageProgress;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final WebView webView;

  /**
   * Private, so bind is the only way to build a binding, which means every field is set to a
   * found, non-null view.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull TextView errorMessage, @NonNull TextView errorTitle,
      @NonNull LinearLayout errorView, @NonNull LinearLayout loadingView,
      @NonNull LinearProgressIndicator pageProgress, @NonNull MaterialButton retryButton,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.container = container;
    this.errorMessage = errorMessage;
    this.errorTitle = errorTitle;
    this.errorView = errorView;
    this.loadingView = loadingView;
    this.pageProgress = pageProgress;
    this.retryButton = retryButton;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same object as container, because bind passes the root view for both arguments.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout parameters from the XML are not applied until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added by hand below, so attachToParent true needs a
    // non-null parent or addView fails.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure path can name the missing view.
    int id;
    // Any break leaves this block and falls through to the throw, so only a complete set of
    // lookups reaches the return.
    missingId: {
      // The root must be a FrameLayout or this cast throws before any lookup runs.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.errorTitle;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.errorView;
      LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.loadingView;
      LinearLayout loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.pageProgress;
      LinearProgressIndicator pageProgress = ViewBindings.findChildViewById(rootView, id);
      if (pageProgress == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, container, errorMessage, errorTitle,
          errorView, loadingView, pageProgress, retryButton, webView);
    }
    // id still holds the lookup that failed, and getResourceName turns it into a name such as
    // com.talbeto.app:id/webView for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
