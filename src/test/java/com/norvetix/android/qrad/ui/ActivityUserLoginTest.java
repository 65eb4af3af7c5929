/*
 * Walks the login screen through registration, sign-in, sign-out, password reset and e-mail
 * verification. Each test starts signed out with the subscription state recomputed; any account a
 * test needs beforehand is created directly through FirebaseAuth. The screen's delayed work runs
 * on the main looper's virtual clock. idle(seconds) moves that clock on, so the five-second
 * verification recheck and the delays before the screen closes can be seen without real waiting.
 * Results are read from toasts, label texts, view visibility and QRADApplication's subscription
 * state.
 */
package com.norvetix.android.qrad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.norvetix.android.qrad.QRADApplication;
import com.norvetix.android.qrad.QRADApplication.SubscriptionState;
import com.norvetix.android.qrad.R;
import com.norvetix.android.qrad.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityUserLoginTest {

    private ActivityUserLogin screen;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        FirebaseAuth.getInstance().signOut();
        QRADApplication.refreshSubscription();
    }

    private void open() {
        screen = Robolectric.buildActivity(ActivityUserLogin.class).setup().get();
    }

    private void type(String email, String password) {
        ((EditText) screen.findViewById(R.id.EmailAddressEditText)).setText(email);
        ((EditText) screen.findViewById(R.id.PasswordEditText)).setText(password);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Draining the main looper lets the click's follow-up work run before the caller checks
        // toasts or state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(int seconds) {
        // idleFor moves the looper's clock forward and runs the tasks that fall due in that span,
        // so delayed posts fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void registerThenSignOutThenSignInAgain() {
        open();
        assertEquals(string(R.string.user_login_instructions), text(R.id.Info1TextView));
        // The sign-out button stays hidden while no one is signed in.
        assertEquals(View.GONE, screen.findViewById(R.id.SignOutButton).getVisibility());

        type("dana@example.com", "secret1");
        ((EditText) screen.findViewById(R.id.NameEditText)).setText("Dana");
        click(R.id.RegisterButton);
        assertTrue(ShadowToast.showedToast(string(R.string.registration_successful)));
        assertTrue(ShadowToast.showedToast(string(R.string.email_sent_to_verify_registration)));
        // Registration leaves the new user signed in and on trial, but not yet verified.
        assertEquals(SubscriptionState.USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED, QRADApplication.getSubscriptionState());
        assertEquals("Dana", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        // Registration logs exactly two analytics events.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        idle(8);
        // Eight seconds after a successful registration, the screen has closed itself.
        assertTrue(screen.isFinishing());

        // Back on the screen: the account waits for the e-mail address to be verified.
        open();
        assertEquals("Dana", text(R.id.DisplayUsernameTextView));
        // When reopened while signed in, the screen first reports that verification is in progress
        // and hides the entry fields.
        assertEquals(string(R.string.user_email_verification_in_progress), text(R.id.Info1TextView));
        assertEquals(View.GONE, screen.findViewById(R.id.EmailAddressEditText).getVisibility());
        idle(5);
        // The recheck due five seconds after opening finds the address still unverified, so the
        // screen shows the instructions and the recheck and resend buttons.
        assertEquals(string(R.string.user_email_verification_instructions), text(R.id.Info1TextView));
        assertTrue(visible(R.id.RecheckEmailVerificationButton) && visible(R.id.ResendEmailConfirmationLinkButton));

        click(R.id.SignOutButton);
        assertTrue(ShadowToast.showedToast(string(R.string.signed_out)));
        // Signing out returns the state to new, or on trial but not signed in.
        assertEquals(SubscriptionState.USS_NEW__OR__ON_TRIAL_BUT_NOT_SIGNED_IN, QRADApplication.getSubscriptionState());

        open();
        type("dana@example.com", "secret1");
        click(R.id.SignInButton);
        assertTrue(ShadowToast.showedToast(string(R.string.sign_in_successful)));
        // Signing in again brings back the unverified trial state, so the account outlived the
        // sign-out.
        assertEquals(SubscriptionState.USS_ON_TRIAL_BUT_EMAIL_NOT_VERIFIED, QRADApplication.getSubscriptionState());
    }

    @Test
    public void registrationAndSignInErrorsAreShown() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("taken@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        open();

        click(R.id.RegisterButton);
        // Registering with both fields empty asks for an e-mail address and a password.
        assertEquals(string(R.string.email_password_required), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        type("not-an-address", "secret1");
        click(R.id.SignInButton);
        // An address in an invalid form is refused with its own message before any sign-in
        // attempt.
        assertEquals(string(R.string.invalid_email_address), ShadowToast.getTextOfLatestToast());

        type("weak@example.com", "12345");
        click(R.id.RegisterButton);
        // Failure toasts put the shared failure text before the reason given for the error.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.registration_failed) + " - password is too weak"));
        type("taken@example.com", "secret2");
        click(R.id.RegisterButton);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("a user with this email address already exists"));
        click(R.id.SignInButton);
        // A wrong password for an existing account gives one message that does not say which field
        // was wrong.
        assertEquals(string(R.string.sign_in_failed) + " - invalid email address or password", ShadowToast.getTextOfLatestToast());
        // None of the failed attempts leaves a user signed in.
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void forgotPasswordNeedsABlankPasswordAValidAddressAndAnAccount() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("reset@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        open();
        type("taken@example.com", "secret1");
        click(R.id.ForgotPasswordButton);
        // Password reset refuses to run while a password is typed; that field must be blank.
        assertEquals(string(R.string.password_should_be_blank), ShadowToast.getTextOfLatestToast());
        type("not-an-address", "");
        click(R.id.ForgotPasswordButton);
        assertEquals(string(R.string.invalid_email_address), ShadowToast.getTextOfLatestToast());

        type("nobody@example.com", "");
        click(R.id.ForgotPasswordButton);
        assertEquals(string(R.string.password_reset_link_failed), ShadowToast.getTextOfLatestToast());
        idle(3);
        // A well-formed address with no account fails, and the screen stays open afterwards.
        assertFalse(screen.isFinishing());

        type("reset@example.com", "");
        click(R.id.ForgotPasswordButton);
        assertTrue(ShadowToast.showedToast(string(R.string.sending_password_reset_link)));
        assertEquals(string(R.string.sent_password_reset_link), ShadowToast.getTextOfLatestToast());
        idle(3);
        // For an existing account, a sending toast and then a sent toast appear, and the screen
        // closes within three seconds.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingTheScreenWithinFiveSecondsDropsItsDelayedRecheck() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("leaving@example.com", "secret1");
        QRADApplication.refreshSubscription();
        ActivityController<ActivityUserLogin> controller = Robolectric.buildActivity(ActivityUserLogin.class).setup();
        screen = controller.get();
        // The screen is destroyed before its five-second recheck falls due.
        controller.pause().stop().destroy();
        idle(5);
        // The label still has its in-progress text, so the pending recheck was removed with the
        // screen.
        assertEquals(string(R.string.user_email_verification_in_progress), text(R.id.Info1TextView));
    }

    @Test
    public void verifiedAddressStartsTheTrialOnTheDelayedRecheck() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("verify@example.com", "secret1");
        QRADApplication.refreshSubscription();
        open();
        // The address is marked verified after the screen opened, so only the delayed recheck can
        // notice it.
        FirebaseAuth.getInstance().getCurrentUser().markEmailVerifiedForTesting();
        idle(5);

        assertTrue(ShadowToast.showedToast(string(R.string.am_got_email_verification_trial_now_active_suggest_configure)));
        assertEquals(string(R.string.user_login_trial_in_progress_msg_part1), text(R.id.Info1TextView));
        assertEquals(View.GONE, screen.findViewById(R.id.SignOutButton).getVisibility());
        idle(6);
        // The recheck starts the trial: a toast suggests setting the app up, the label shows the
        // trial, sign-out is hidden, and the screen closes within six more seconds.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTrialUserOpensTheSubscriptionScreenFromThePurchaseButton() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("buyer2@example.com", "secret1");
        FirebaseAuth.getInstance().getCurrentUser().markEmailVerifiedForTesting();
        QRADApplication.refreshSubscription();
        open();
        assertEquals(string(R.string.user_login_trial_in_progress_msg_part1), text(R.id.Info1TextView));
        // Verified before the screen opens, the account goes straight to the trial message, with
        // the entry fields hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.EmailAddressEditText).getVisibility());

        // For a trial user, the purchase button opens the subscription screen.
        click(R.id.PurchaseSubscriptionButton);
        assertEquals(ActivityPaidSubscription.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
