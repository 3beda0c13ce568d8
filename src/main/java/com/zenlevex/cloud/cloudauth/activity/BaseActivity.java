/*
 * Base screen for the app's activities. It provides a custom action bar, one reused toast, a
 * lazily created progress dialog and three lazily created dialog fragments, whose answers come
 * back through the callback interfaces it implements. Subclasses call setupActionBar and
 * setOverrideAnim after setContentView. They override onAction or onDialogResult to react to the
 * action button or to dialog answers. finish applies the chosen transition, and the wait text is
 * kept in a static field shared by every instance.
 */
package com.zenlevex.cloud.cloudauth.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.cloud.cloudauth.fragment.ConfirmDialog;
import com.zenlevex.cloud.cloudauth.fragment.MessageDialog;
import com.zenlevex.cloud.cloudauth.fragment.PromptDialog;
import com.zenlevex.mobile.otp.activity.R;

public class BaseActivity extends Activity implements MessageDialog.Callback,
  ConfirmDialog.ConfirmListener,
  PromptDialog.PromptListener {
  private static final String tag = BaseActivity.class.getSimpleName();
  /**
   * Assigned only when setupActionBar gets a non-zero action id; otherwise it stays null.
   */
  Button actionButton;
  /**
   * Static, so the first activity created loads it in onCreate and every later one reuses the same
   * text.
   */
  static String waitMessage;
  /**
   * These defaults are used by finish until a subclass calls setOverrideAnim.
   */
  private int enterAnim = android.R.anim.slide_in_left;
  private int exitAnim = android.R.anim.slide_out_right;
  private Toast toast = null;
  private ProgressDialog progressDialog = null;
  private MessageDialog exitDialog = null;
  private ConfirmDialog confirmDialog = null;
  private PromptDialog promptDialog = null;


  /**
   * The current layout must contain the actionbar view.
   */
  public void hideActionBar() {
    findViewById(R.id.actionbar).setVisibility(View.GONE);
  }

  public void showToast(int stringId) {
    showToast(getText(stringId).toString());
  }

  /**
   * An actionId of 0 leaves the action button as the layout defines it; screens without an action,
   * such as the about page, call it this way.
   */
  public void setupActionBar(int titleId, int actionId) {
    TextView titleView = findViewById(R.id.actionbar_title);
    titleView.setText(titleId);
    if (actionId != 0) {
      actionButton = findViewById(R.id.actionbar_action);
      actionButton.setVisibility(View.VISIBLE);
      actionButton.setText(actionId);
    }
  }

  /**
   * The dialog and its listener are created once and then reused. The message doubles as the
   * fragment tag, and the content is set right after show is requested.
   */
  protected void showConfirmDialog(int dialogId, String message) {
    if (confirmDialog == null) {
      confirmDialog = new ConfirmDialog();
      confirmDialog.setListener(this);
      confirmDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }
    confirmDialog.show(getFragmentManager(), message);
    confirmDialog.setContent(message, dialogId, null,
      getString(R.string.app_button_ok), getString(R.string.app_button_cancel));
  }

  /**
   * Same as the shorter overload, but the caller supplies the title and both button labels.
   */
  protected void showConfirmDialog(int dialogId, String message, String title,
                                   String okButtonTitle, String cancelButtonTitle) {
    if (confirmDialog == null) {
      confirmDialog = new ConfirmDialog();
      confirmDialog.setListener(this);
      confirmDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }
    confirmDialog.show(getFragmentManager(), message);
    confirmDialog.setContent(message, dialogId, title, okButtonTitle, cancelButtonTitle);
  }

  /**
   * Unlike the confirm dialog, the prompt data and cancelability are applied before show is
   * requested.
   */
  protected void showPromptDialog(int dialogId, String title,
                                  String defaultValue, String errorMessage, boolean canCancel) {
    if (promptDialog == null) {
      promptDialog = new PromptDialog();
      promptDialog.setListener(this);
      promptDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }
    promptDialog.setPromptData(dialogId, title, defaultValue, errorMessage);
    promptDialog.setCancelable(canCancel);
    promptDialog.show(getFragmentManager(), "");
  }

  /**
   * Reusing one Toast replaces the text of a toast still on screen instead of stacking new ones.
   */
  public void showToast(String message) {
    if (toast == null) {
      toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    } else {
      toast.setText(message);
    }
    toast.show();
  }

  /**
   * Show dialogs and determine whether the user through the finish () method to
   * quit the current activity
   *
   * @param message      Dialog Box Prompt
   * @param canCancel    Whether the dialog only closes itself instead of exiting the activity
   */
  protected void showExitDialog(String message, boolean canCancel) {
    if (exitDialog == null) {
      exitDialog = new MessageDialog();
      exitDialog.setCallback(this);
      exitDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }
    exitDialog.show(getFragmentManager(), message);
    exitDialog.setMessage(message, canCancel);
  }

  /**
   * A true value finishes the activity. A false value only dismisses the exit dialog, and only if
   * it is currently visible.
   */
  @Override
  public void onMessageDialogResult(final boolean exitActivity) {
    if (exitActivity) {
      this.finish();
    } else {
      if (exitDialog.isVisible()) {
        exitDialog.dismiss();
      }
    }
  }

  /**
   * By default every confirm or prompt answer is ignored and true is returned for any dialog id;
   * subclasses override this.
   */
  @Override
  public boolean onDialogResult(int dialogId, boolean result, String data) {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Display waiting for the dialog
   */
  public void showWaitDialog() {

    // Created on first use with an empty title and made cancellable. Later calls refresh the
    // message and show the same dialog again.
    if (progressDialog == null) {
      progressDialog = ProgressDialog.show(this, "", waitMessage);
      progressDialog.setCancelable(true);
    } else {
      progressDialog.setMessage(waitMessage);
      progressDialog.show();
    }
  }

  /**
   * Takes effect at the next finish call, which passes these resource ids to
   * overridePendingTransition.
   */
  public void setOverrideAnim(int enter, int exit) {
    enterAnim = enter;
    exitAnim = exit;
  }

  public void hideWaitDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void finish() {
    super.finish();
    // Must follow super.finish so that this transition replaces the default exit animation.
    overridePendingTransition(enterAnim, exitAnim);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (waitMessage == null) {
      waitMessage = getString(R.string.app_msg_wait);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismissing here keeps a progress dialog that is still showing from outliving its window.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Click handler that closes the screen through finish, so the custom exit animation applies.
   */
  public void onReturn(View view) {
    finish();
  }

  /**
   * Only logs by default; screens that pass an action id to setupActionBar override this.
   */
  public void onAction(View view) {
    Log.d(tag, "onAction method not override !");
  }
}
