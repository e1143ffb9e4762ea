package com.elvivan.brown.login;

import android.view.View;

import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {
	/** J01 + J03: first launch shows the guide; then a push id, the login buttons, and LINE sign-in leads a new user to registration. */
	@Test
	public void firstLaunchGuideThenLineSignInLeadsToRegistration() {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("the service guide", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(ServiceGuideActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		shadowOf(login).receiveResult(new android.content.Intent(login, ServiceGuideActivity.class), 1, null);
		waitFor("the login buttons", () -> login.findViewById(R.id.buttonContainer).getVisibility() == View.VISIBLE);
		assertNotNull(Brown.getInstance().getPushId());
		login.findViewById(R.id.line_button).performClick();
		waitFor("registration", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(RegistrationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("alice", Helper.MODEL.getCurrentUser().getName().toString());
		assertNotNull(server.findUserId("Line", "line_alice"));
	}
}
