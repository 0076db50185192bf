/*
 * Shows a fingerprint prompt as a dialog and reports how it ends to a listener. newInstance stores
 * the three display texts in the fragment arguments. The owner must call setListener, setContext
 * and setFingerprintManager before showing the dialog, because onCreateView starts authentication
 * straight away with the manager and the retry animation uses the context. Success, errors,
 * permission failure and the fallback button dismiss the dialog before calling the listener, while
 * failed reads and help messages only change the description text. The CancellationSignal created
 * in onCreateView is cancelled on every dismiss, which stops the pending scan.
 */
package com.dalnobex.app.localauthentication;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.dalnobex.app.R;

import javax.annotation.Nullable;

public class LocalAuthenticationDialogFragment extends DialogFragment {

  /**
   * May be null; each call to it is guarded, and the dialog still dismisses itself without one.
   */
  private LocalAuthenticationDialogListener listener;
  /**
   * Created anew in each onCreateView and shared by the fallback button, the error callback and
   * onDismiss.
   */
  private CancellationSignal cancellationSignal;
  private FingerprintManagerCompat mFingerprintManager;
  private int tries = 0;
  private final int MAX_TRIES = 5;
  private String retryText;
  private Context mContext;
  private View dialogView;

  public interface LocalAuthenticationDialogListener {
    void dismiss();

    void onAuthenticate();

    void onCancel();

    void onError(@Nullable String errorText);

    void onFailedAuthenticate();

    void onPermissionFailed();

    void onPreferFallback();

    void onTooManyTries();
  }

  public static LocalAuthenticationDialogFragment newInstance(String description, String usePinCode, String retryText) {
    LocalAuthenticationDialogFragment dialog = new LocalAuthenticationDialogFragment();
    Bundle args = new Bundle();

    args.putString("description", description);
    args.putString("usePinCode", usePinCode);
    args.putString("retryText", retryText);

    dialog.setArguments(args);
    return dialog;
  }

  public void setListener(LocalAuthenticationDialogListener listener) {
    this.listener = listener;
  }

  public void setContext(Context context) {
    this.mContext = context;
  }

  public void setFingerprintManager(FingerprintManagerCompat fingerprintManager) {
    this.mFingerprintManager = fingerprintManager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {
    dialogView = inflater.inflate(R.layout.fingerprint_dialog_fragment, container, false);

    ((TextView) dialogView.findViewById(R.id.fingerprint_description)).setText(getArguments().getString("description"));
    // Kept in a field because onAuthenticationFailed shows it after every unrecognised finger.
    retryText = getArguments().getString("retryText");

    Button secondary_button = dialogView.findViewById(R.id.secondary_button);
    secondary_button.setText(getArguments().getString("usePinCode"));
    secondary_button.setTextColor(getResources().getColor(R.color.colorPrimary));

    // Dismisses first, then reports the fallback, then cancels the scan. IllegalStateException is
    // swallowed so that a dismiss rejected by the fragment's state does not crash the app.
    secondary_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          dismiss();

          if (listener != null) {
            listener.onPreferFallback();
          }

          cancellationSignal.cancel();
        } catch (IllegalStateException e) {
        }
      }
    });

    cancellationSignal = new CancellationSignal();
    FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {
      @Override
      public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);

        try {
          // An error that arrives after this dialog's own cancel is not forwarded, so closing the
          // prompt never reaches the listener as onError.
          if (cancellationSignal.isCanceled()) {
            dismiss();
            return;
          }

          dismiss();

          if (listener != null) {
            // Lockout is reported as onTooManyTries; any other error code goes to onError with the
            // system's message text.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) { /* STATUS: TOO MANY TRIES */
              listener.onTooManyTries();
            } else {
              listener.onError(errString.toString());
            }
          }
        } catch (IllegalStateException e) {
        }
      }

      @Override
      public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);

        ((TextView) dialogView.findViewById(R.id.fingerprint_description)).setText(helpString);
      }

      @Override
      public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);

        try {
          dismiss();

          if (listener != null) {
            listener.onAuthenticate();
          }
        } catch (IllegalStateException e) {
        }
      }

      @Override
      public void onAuthenticationFailed() {
        super.onAuthenticationFailed();

        // mContext is used here, so setContext must have been called before a failed read can
        // arrive.
        Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);

        ((TextView) dialogView.findViewById(R.id.fingerprint_description)).setText(retryText);
        dialogView.findViewById(R.id.fingerprint_description).startAnimation(shake);
      }
    };

    try {
      // Starts the scan with no crypto object and flags 0, tied to cancellationSignal so that
      // dismissing can stop it.
      mFingerprintManager.authenticate(null, 0, cancellationSignal, authenticationCallback, null);
    } catch (SecurityException e) {
      if (listener != null) {
        dismiss();
        listener.onPermissionFailed();
      }
    } catch (Exception e) {
      if (listener != null) {
        dismiss();
        listener.onError(e.getMessage());
      }
    }

    return dialogView;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);

    if (listener != null) {
      listener.onCancel();
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Cancelling here stops the scan whichever path closed the dialog, including hide.
    cancellationSignal.cancel();

    if (listener != null) {
      listener.dismiss();
    }
  }

  public void hide() {
    this.dismiss();
  }
}
