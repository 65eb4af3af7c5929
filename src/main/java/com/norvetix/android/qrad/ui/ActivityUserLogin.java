/*
 * Login, registration and account-status screen built on Firebase Auth. onCreate picks a display
 * name for the current user, binds the views and listeners, and lays out the screen for the
 * current QRADApplication subscription state. It then asks the app to reload the user and, 5
 * seconds later, refreshes the subscription and compares the result with the state captured
 * earlier. The register, sign-in, sign-out, forgot-password and resend listeners each call
 * Firebase or the app and report by toast. Most outcomes then close the screen through
 * finishAfterDelay, which posts onto the same handler that onDestroy empties.
 */
package com.norvetix.android.qrad.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.norvetix.android.qrad.AlertHelper;
import com.norvetix.android.qrad.AnalyticsLogger;
import com.norvetix.android.qrad.QRADApplication;
import com.norvetix.android.qrad.R;

public class ActivityUserLogin extends BaseActivity
{
	private static final String logTag = ActivityUserLogin.class.getSimpleName() + " ";

	/**
	 * Static, so it outlives this instance; onCreate records the choice before super.onCreate, and
	 * onResume compares against it to detect a language change made while the screen was away.
	 */
	private static String currentLanguage;

	private FirebaseAuth firebaseAuth;

	private TextView  displayUsernameView = null;
	private TextView  info1View = null;
	private TextView  info2View = null;

	private TextView  emailLabelView = null;
	private EditText  emailEdit = null;

	private TextView  passwordLabelView = null;
	private EditText  passwordEdit = null;

	private TextView  nameLabelView = null;
	private EditText  nameEdit = null;

	private Button registerButton = null;
	private Button signInButton = null;
	private Button forgotPasswordButton = null;

	private Button recheckEmailButton = null;
	private Button resendEmailButton = null;

	private Button purchaseButton = null;
	private Button signOutButton = null;

	/**
	 * Stays "" when nobody is signed in; otherwise onCreate sets it to the display name, or to the
	 * email when the display name is null or empty.
	 */
	private String userDisplayName = "";
	/**
	 * Set to this in onCreate so the anonymous listeners and runnables can call recreate and
	 * onBackPressed.
	 */
	private Activity activity = null;
	// Carries the delayed recheck and closes; onDestroy drops what is still pending.
	private final Handler handler = new Handler();

	/**
	 * TextUtils.isEmpty returns false for both null and "" before the regex runs, so the matcher
	 * never sees null.
	 */
	private boolean isValidEmail(CharSequence target)
	{
		if ( TextUtils.isEmpty(target) ) return false;
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Leaves the screen by simulating Back rather than calling finish. A delay of 0 still posts,
	 * so the close runs only after the current message, and any other code in it, has finished.
	 */
	private void finishAfterDelay(int msDelay)
	{
		handler.postDelayed(new Runnable()
		{
			public void run() {
				// Any exception thrown while handling Back is swallowed, so a late close cannot
				// crash the app.
				try
				{   activity.onBackPressed();
				}
				catch (Exception e)
				{   // Ignored
				}
			}  // public void run()
		}, msDelay);   // handler.postDelayed
	}

	/**
	 * Only hides views or sets texts and never makes a view VISIBLE, so a view hidden by an
	 * earlier call stays hidden; the delayed check in onCreate shows the recheck and resend
	 * buttons itself. A state with no case leaves the views unchanged.
	 */
	private void updateViewsForState()
	{
		QRADApplication.SubscriptionState state = QRADApplication.getSubscriptionState();
		switch (state)
		{
			// Hides every input and every action except sign-out; the delayed check later shows
			// the recheck and resend buttons if the email is still unverified.
			case USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED:
				// Registered, email verification still pending
				displayUsernameView.setText(userDisplayName);
				info1View.setText(R.string.user_email_verification_in_progress);
				info2View.setVisibility(View.GONE);

				emailLabelView.setVisibility(View.GONE);
				emailEdit.setVisibility(View.GONE);

				passwordLabelView.setVisibility(View.GONE);
				passwordEdit.setVisibility(View.GONE);

				nameLabelView.setVisibility(View.GONE);
				nameEdit.setVisibility(View.GONE);

				registerButton.setVisibility(View.GONE);
				purchaseButton.setVisibility(View.GONE);
				signInButton.setVisibility(View.GONE);
				forgotPasswordButton.setVisibility(View.GONE);

				recheckEmailButton.setVisibility(View.GONE);
				resendEmailButton.setVisibility(View.GONE);
				break;
			// The email, password and name fields and the register, sign-in and forgot-password
			// buttons keep their layout visibility, so this is the only state that offers input.
			case USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN:
				// No user is signed in
				info1View.setText(R.string.user_login_instructions);
				info2View.setText(R.string.user_login_instructions_part2);

				displayUsernameView.setVisibility(View.GONE);
				recheckEmailButton.setVisibility(View.GONE);
				resendEmailButton.setVisibility(View.GONE);

				purchaseButton.setVisibility(View.GONE);
				signOutButton.setVisibility(View.GONE);
				break;
			// Both trial states share this layout; the purchase and sign-out buttons keep their
			// layout visibility.
			case USS_TRIAL_IS_ACTIVE:
			case USS_TRIAL_EXPIRED:
				displayUsernameView.setText(userDisplayName);
				// Only the first info line differs between an active and an expired trial; the
				// second line is common to both.
				info1View.setText((state == QRADApplication.SubscriptionState.USS_TRIAL_IS_ACTIVE)? R.string.user_login_trial_in_progress_msg_part1: R.string.user_login_trial_expired_msg_part1);
				info2View.setText(R.string.user_login_trial_in_progress_or_expired_common);

				emailLabelView.setVisibility(View.GONE);
				emailEdit.setVisibility(View.GONE);
				passwordLabelView.setVisibility(View.GONE);
				passwordEdit.setVisibility(View.GONE);
				nameLabelView.setVisibility(View.GONE);
				nameEdit.setVisibility(View.GONE);

				registerButton.setVisibility(View.GONE);
				signInButton.setVisibility(View.GONE);
				forgotPasswordButton.setVisibility(View.GONE);

				recheckEmailButton.setVisibility(View.GONE);
				resendEmailButton.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * recreate runs onCreate again, which captures the state anew and schedules a fresh 5-second
	 * check; that is how the recheck button re-tests verification.
	 */
	View.OnClickListener recreateListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{ activity.recreate();
		}
	};
	/**
	 * Needs a signed-in user, because it calls getCurrentUser without a null check. Success and
	 * failure each show their toast three times and close the screen 8 seconds later.
	 */
	private void sendVerificationEmail()
	{
		firebaseAuth.getCurrentUser().sendEmailVerification().addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						AlertHelper.showToastRepeated(3, Toast.LENGTH_SHORT, Gravity.CENTER,
								(task.isSuccessful() ? R.string.email_sent_to_verify_registration : R.string.email_to_verify_registration_failed));
						finishAfterDelay(8000); // Close the screen in 8 seconds
					}
				});
	}
	/**
	 * The resend button appears only after the delayed check finds the email still unverified.
	 */
	View.OnClickListener resendEmailListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			sendVerificationEmail();
		}
	};

	View.OnClickListener purchaseListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{   // Go to Subscription setup activity
			// Starts the subscription screen on top of this one, which stays in the back stack.
			Intent subscriptionConfigurationActivityIntent = new Intent(activity, ActivityPaidSubscription.class);
			startActivity(subscriptionConfigurationActivityIntent);
		}  // public void onClick(View v)
	};

	// Returns true if validation failed
	private boolean validateInputs()
	{
		// The flag starts true, and only the final else clears it. The empty check comes before
		// the format check, so an empty password with a malformed email reports the "required"
		// message, not the invalid-address one.
		boolean validationFailed = true;
		int      validationError;

		CharSequence email = emailEdit.getText();

		if ( (email.toString().isEmpty()) || (passwordEdit.getText().toString().isEmpty()) )
		{ validationError = R.string.email_password_required;
		}
		else if ( !isValidEmail(email) )
		{ validationError = R.string.invalid_email_address;
		}
		else
		{   validationFailed = false;
			// Never read when validation passes; the assignment only satisfies definite
			// assignment.
			validationError = 0;
		}
		if (validationFailed)
		{   AlertHelper.showToastRepeated(2, Toast.LENGTH_SHORT, Gravity.CENTER, validationError);
		} // if (validationFailed)

		return validationFailed;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate. BaseActivity.attachBaseContext has already wrapped the
		// context with the same stored choice.
		currentLanguage = LocaleHelper.getLanguageChoice(this);
		super.onCreate(savedInstanceState);

		final QRADApplication.SubscriptionState subscriptionBefore;
		activity = this;

		firebaseAuth = FirebaseAuth.getInstance();
		FirebaseUser currUser = firebaseAuth.getCurrentUser();
		if (currUser != null)
		{   userDisplayName = currUser.getDisplayName();
			// A null or empty display name falls back to the email; the else branch reassigns the
			// same value.
			if ( (userDisplayName == null) || (userDisplayName.isEmpty()) )
			{   userDisplayName = currUser.getEmail();
			}
			else
			{   userDisplayName = currUser.getDisplayName();
			}
		}
		setContentView(R.layout.activity_user_login);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		displayUsernameView = findViewById(R.id.DisplayUsernameTextView);

		info1View           = findViewById(R.id.Info1TextView);
		info2View           = findViewById(R.id.Info2TextView);

		emailLabelView      = findViewById(R.id.EmailAddressLabelTextView);
		emailEdit           = findViewById(R.id.EmailAddressEditText);

		passwordLabelView   = findViewById(R.id.PasswordLabelTextView);
		passwordEdit        = findViewById(R.id.PasswordEditText);

		nameLabelView       = findViewById(R.id.NameLabelTextView);
		nameEdit            = findViewById(R.id.NameEditText);

		registerButton        = findViewById(R.id.RegisterButton);
		signInButton          = findViewById(R.id.SignInButton);
		forgotPasswordButton  = findViewById(R.id.ForgotPasswordButton);

		recheckEmailButton    = findViewById(R.id.RecheckEmailVerificationButton);
		resendEmailButton     = findViewById(R.id.ResendEmailConfirmationLinkButton);

		purchaseButton        = findViewById(R.id.PurchaseSubscriptionButton);
		signOutButton         = findViewById(R.id.SignOutButton);

		// If any of these views is missing, the screen shows an error toast and returns. No
		// listeners are wired and no delayed check is scheduled.
		if ( (displayUsernameView == null) ||
			 (info1View == null) || (info2View == null) ||
			 (emailLabelView == null) || (emailEdit == null) ||
			 (passwordLabelView == null) || (passwordEdit == null) ||
			 (nameLabelView == null) || (nameEdit == null) ||
			 (registerButton == null) || (signInButton == null) || (forgotPasswordButton == null) ||
			 (resendEmailButton == null) || (purchaseButton == null) || (signOutButton == null) )
		{   AlertHelper.showToastRepeated(3, Toast.LENGTH_LONG, Gravity.CENTER, R.string.internal_error_84372);
			return;
		}

		registerButton.setOnClickListener(registerListener);
		signInButton.setOnClickListener(signInListener);
		forgotPasswordButton.setOnClickListener(forgotPasswordListener);

		recheckEmailButton.setOnClickListener(recreateListener);
		resendEmailButton.setOnClickListener(resendEmailListener);

		signOutButton.setOnClickListener(signOutListener);
		purchaseButton.setOnClickListener(purchaseListener);

		// Captured before reloadCurrentUser and the later refresh, so the runnable can tell
		// whether this visit changed the state.
		subscriptionBefore = QRADApplication.getSubscriptionState();  // so that we can compare to it later
		updateViewsForState();

		QRADApplication.reloadCurrentUser(activity);

		// Runs 5 seconds after creation on the shared handler; onDestroy removes it if the screen
		// is gone by then.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				// The state is read straight after this call, so the comparison uses whatever
				// getSubscriptionState reports at that moment.
				QRADApplication.refreshSubscription();

				// Compare the new subscription state to before and see if it changed
				QRADApplication.SubscriptionState subscriptionAfter = QRADApplication.getSubscriptionState();
				// Still unverified before and after: the instructions and both verification
				// buttons are shown, and the equality test below then returns.
				if ( (subscriptionBefore == QRADApplication.SubscriptionState.USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED) &&
					 (subscriptionAfter == QRADApplication.SubscriptionState.USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED) )
				{   // Still on trial with email not verified
					info1View.setText(R.string.user_email_verification_instructions);
					recheckEmailButton.setVisibility(View.VISIBLE);
					resendEmailButton.setVisibility(View.VISIBLE);
				}
				else if ( (subscriptionBefore == QRADApplication.SubscriptionState.USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED) && (subscriptionAfter == QRADApplication.SubscriptionState.USS_TRIAL_IS_ACTIVE) )
				{   signOutButton.setVisibility(View.GONE);
					AlertHelper.showToastRepeated(4, Toast.LENGTH_LONG, Gravity.CENTER, R.string.am_got_email_verification_trial_now_active_suggest_configure);
					finishAfterDelay(6000); // Close the screen in 6 seconds
				}

				// For an unchanged state, only the branch above can have touched the views.
				if (subscriptionAfter == subscriptionBefore)
				{ // Nothing has changed, do nothing
					return;
				}

				// The user is no longer signed in, so the screen closes. updateViewsForState still
				// runs first, because the close is posted and runs later.
				if (subscriptionAfter == QRADApplication.SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN)
				{   finishAfterDelay(0); // Close the screen immediately
				}

				// Update the subscription buttons etc. on the screen
				updateViewsForState();
			}  // public void run()
		}, 5000);   // handler.postDelayed

	}  // onCreate

	/**
	 * Registers with the typed email and password; the name is optional.
	 */
	View.OnClickListener registerListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			final String displayName;

			if (validateInputs()) return; // validation failed

			 final String email = emailEdit.getText().toString();
			 final String password = passwordEdit.getText().toString();
			 displayName = nameEdit.getText().toString();
			AlertHelper.showToastRepeated(2, Toast.LENGTH_LONG, Gravity.CENTER, R.string.registration_in_progress);

			firebaseAuth.createUserWithEmailAndPassword(email, password)
					.addOnCompleteListener(ActivityUserLogin.this, new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(Task<AuthResult> task)
						{
							if (task.isSuccessful())
							{
								AlertHelper.showToastRepeated(2, Toast.LENGTH_SHORT, Gravity.CENTER, R.string.registration_successful);

								FirebaseUser user = firebaseAuth.getCurrentUser();
								// The profile update is not awaited, so the subscription refresh
								// and the verification email go out whether or not the name was
								// saved.
								if ( (user != null) && (! displayName.isEmpty()) )
								{ user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(displayName).build());
								}
								QRADApplication.refreshSubscription(); // Request recheck from server
								AnalyticsLogger.logEvent(AnalyticsLogger.AnalyticsEvent.FbAuth_USER_REGISTERED, null, null);
								AnalyticsLogger.logEvent(AnalyticsLogger.AnalyticsEvent.FbAuth_USER_SIGNED_IN, null, null);
								// This schedules the 8-second close, so a successful registration
								// always leaves the screen through the verification-email result.
								sendVerificationEmail();
							}
							else
							{ // If registration fails, display a message to the user.
								String exceptionMsg = "";
								// Rethrows the task's exception so the catch clauses can branch on
								// its type. For example, a weak password yields
								// "<registration_failed text> - password is too weak - <Firebase
								// message>".
								try { throw task.getException(); }
								catch (FirebaseAuthWeakPasswordException exc)
								{   exceptionMsg += "password is too weak - " + exc.getMessage();
								}
								catch (FirebaseAuthInvalidCredentialsException exc)
								{   exceptionMsg += "invalid email address -  " + exc.getMessage();
								}
								catch (FirebaseAuthUserCollisionException exc)
								{   exceptionMsg += "a user with this email address already exists - " + exc.getMessage();
								}
								catch (Exception e)
								{   exceptionMsg += e.getMessage();
								}

								String message = getApplicationContext().getResources().getString(R.string.registration_failed);
								message += " - " + exceptionMsg;
								Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					});
		}  // public void onClick(View v)
	};

	View.OnClickListener signInListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Shares validateInputs with registration, so sign-in also needs a well-formed email
			// and a non-empty password.
			if (validateInputs()) return; // validation failed
			final String email = emailEdit.getText().toString();
			final String password = passwordEdit.getText().toString();
			AlertHelper.showToastRepeated(2, Toast.LENGTH_SHORT, Gravity.CENTER, R.string.sign_in_in_progress);

			firebaseAuth.signInWithEmailAndPassword(email, password)
					.addOnCompleteListener(ActivityUserLogin.this, new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(Task<AuthResult> task)
						{
							if (task.isSuccessful())
							{
								AlertHelper.showToastRepeated(2, Toast.LENGTH_SHORT, Gravity.CENTER, R.string.sign_in_successful);

								QRADApplication.refreshSubscription();
								AnalyticsLogger.logEvent(AnalyticsLogger.AnalyticsEvent.FbAuth_USER_SIGNED_IN, null, null);
								// Success closes after 2.5 seconds; failure keeps the screen open
								// for another try.
								finishAfterDelay(2500); // Close the screen in 2.5 seconds
							}
							else
							{ // If sign in fails, display a message to the user.
								String exceptionMsg = "";

								// Unlike registration, the Firebase message is not shown. Bad
								// credentials get a short text, and any other exception gets a
								// longer text that points to support.
								try
								{
									throw task.getException();

								}
								catch (FirebaseAuthInvalidCredentialsException exc)
								{   exceptionMsg = "invalid email address or password";
								}
								catch (Exception e)
								{   exceptionMsg = "invalid email address or password. If you believe this to be in error, please contact customer support via the Help menu";
								}
								String message = getApplicationContext().getResources().getString(R.string.sign_in_failed);
								Toast toast = Toast.makeText(getApplicationContext(), message + " - " + exceptionMsg, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					});
		}
	};

	View.OnClickListener signOutListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{ // Ensure we're not on a never signed in subscription
			// Does nothing when the state already says no user is signed in.
			if (QRADApplication.getSubscriptionState() == QRADApplication.SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN)
			{ return;
			}

			// Sign out, show a notification
			firebaseAuth.signOut();
			AlertHelper.showToastRepeated(2, Toast.LENGTH_SHORT, Gravity.CENTER, R.string.signed_out);

			// Refreshes so the app's subscription state reflects the sign-out before the screen
			// closes 1 second later.
			QRADApplication.refreshSubscription();
			AnalyticsLogger.logEvent(AnalyticsLogger.AnalyticsEvent.FbAuth_USER_SIGNED_OUT, null, null);
			finishAfterDelay(1000); // Close the screen in 1 second
		}
	};

	/**
	 * Password reset needs a blank password field and a valid email in the field.
	 */
	View.OnClickListener forgotPasswordListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if ( ! passwordEdit.getText().toString().isEmpty() )
			{   AlertHelper.showToastRepeated(2, Toast.LENGTH_SHORT, Gravity.CENTER, R.string.password_should_be_blank);
				return;
			}

			CharSequence email = emailEdit.getText();
			if ( ! isValidEmail(email) )
			{   AlertHelper.showToastRepeated(2, Toast.LENGTH_SHORT, Gravity.CENTER, R.string.invalid_email_address);
				return;
			}

			// When a user is signed in, the link goes to that user's email rather than the typed
			// address; the typed address still has to pass the format check.
			FirebaseUser currUser = firebaseAuth.getCurrentUser();
			final String emailAddress;
			if (currUser == null)
			{   emailAddress = email.toString();
			}
			else
			{   emailAddress = currUser.getEmail();
			}
			// Returns silently, with no toast, when the chosen address is null or empty.
			if ( (emailAddress == null) || (emailAddress.isEmpty()) ) return;

			AlertHelper.showToastRepeated(1, Toast.LENGTH_SHORT, Gravity.CENTER, R.string.sending_password_reset_link);

			firebaseAuth.sendPasswordResetEmail(emailAddress)
					.addOnCompleteListener(ActivityUserLogin.this, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task)
						{ boolean result = task.isSuccessful();

							// On failure the screen stays open, so the address can be corrected.
							AlertHelper.showToastRepeated(3, Toast.LENGTH_SHORT, Gravity.CENTER, (result ? R.string.sent_password_reset_link : R.string.password_reset_link_failed));
							// Only success closes the screen, after 2.5 seconds.
							if (result) finishAfterDelay(2500);
						}
					});
		}
	};

	/**
	 * Adds no items of its own; returning true lets the superclass's menu display.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Removes every pending runnable, including the 5-second check and any scheduled close, so
		// none runs against a destroyed screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{ super.onPause();
	}

	@Override
	protected void onResume()
	{ super.onResume();

		String newLanguageChoice = LocaleHelper.getLanguageChoice(this);
		// A language change made elsewhere triggers recreate, so attachBaseContext wraps the new
		// context with the new locale.
		if (! newLanguageChoice.equals(currentLanguage))
		{   currentLanguage = newLanguageChoice;
			recreate();
		}

		// Don't bring up the keyboard when this activity opens up
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

}
