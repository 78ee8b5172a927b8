/*
 * Drives the SDK screens end to end under Robolectric against the local StubServer. Each test
 * starts activities, clicks views found by resource name, and follows each screen started for a
 * result: opened builds the next screen from its intent, and answer hands that screen's result
 * back to its caller. setUp makes AsyncTask background work run inline while onPostExecute waits
 * for the main looper, and every click idles that looper. As a result, dialogs, results and toasts
 * are settled before the assertions. Screens share one preferences store, so the ticket and
 * account read through Utils always reflect the latest backend call.
 */
package com.lansavel.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lansavel.gamesdk.demo.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LansavelSdkTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/** A name no other test uses: the account, and this test's device id. */
	private final String name = "u" + Long.toString(System.nanoTime() % 1000000000000L, 36);

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// the background of each AsyncTask runs at once; its answer waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// backendTouristSignin reads ANDROID_ID from Settings.Secure, so every test signs in a
		// tourist for a device the server has not seen.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, name);
		// an installed app is signed; the demo logs its key hash
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("00") };
	}

	@Test
	public void demoSignsInATouristThenOpensTheAccountCentreUntilLogout() {
		MainActivity demo = start(MainActivity.class);
		// No ticket is stored yet, so showLogin takes its other branch and opens GameMainActivity
		// under request code 2131.
		click(demo, "loginbtn");
		GameMainActivity main = opened(demo, 2131, GameMainActivity.class);
		click(main, "touristBtn");
		// Request code 0 is what GameMainActivity uses for TouristSignIn, whose task already ran
		// during setup.
		TouristSignIn tourist = opened(main, 0, TouristSignIn.class);
		// TouristSignIn ends with RESULT_OK from BackendTask once tourist.do answers, and main
		// then hands its own RESULT_OK back to the demo.
		assertEquals(Activity.RESULT_OK, answer(tourist, main));
		assertEquals(Activity.RESULT_OK, answer(main, demo));
		String ticket = Utils.takeTicket(app, "ticket");
		assertEquals("启动游戏：ticket=" + ticket, text(demo, "textView1"));
		// keep prefixes the server's account with the tourist name resource, so an account of
		// digits reads, for example, Tourist@123.
		assertTrue(LansavelUtil.getLocalAccount(demo).matches("Tourist@\\d+"));

		// A ticket is now stored, so the same button opens the account centre under 2138.
		click(demo, "loginbtn");
		LansavelShowMainActivity centre = opened(demo, 2138, LansavelShowMainActivity.class);
		assertEquals(LansavelUtil.getLocalAccount(demo), text(centre, "touristBtn"));
		click(centre, "LogoutBtn");
		assertEquals(Activity.RESULT_OK, answer(centre, demo));
		// No second click is made: the demo answers the centre's result by opening
		// GameMainActivity again under 2131.
		opened(demo, 2131, GameMainActivity.class);
	}

	@Test
	public void facebookResultSignsUpThroughTheBackend() {
		GameMainActivity main = start(GameMainActivity.class);
		// onActivityResult is called directly with request code 64206 and an id extra.
		// backendOauthSignup stores with an empty prefix, so the whole "facebook@<id>" account
		// comes from the server's answer.
		main.onActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("id", name));
		// Idling runs the result and finish that the activity posted after the signup.
		idle();
		assertTrue(main.isFinishing());
		assertEquals(Utils.takeTicket(app, "ticket"), shadowOf(main).getResultIntent().getStringExtra("ticket"));
		assertEquals("facebook@" + name, LansavelUtil.getLocalAccount(main));
	}

	@Test
	public void facebookSignupWithoutAnswerKeepsTheScreenAndNoMetaDataNoFacebook() throws Exception {
		GameMainActivity main = start(GameMainActivity.class);
		String server = Utils.baseURL;
		// Nothing answers at port 1, so post logs the failure and returns null, and keep stores
		// nothing.
		Utils.baseURL = "http://127.0.0.1:1";
		// the poll for the ticket ends with the signup
		Thread result = new Thread(() -> main.onActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("id", name)));
		result.start();
		// The 20-second cap turns a hang into a failed assertion, and post's 10-second connect and
		// read timeouts bound how long the signup waits.
		result.join(20000);
		// Restored right after the join, so the rest of this test reaches the StubServer again.
		Utils.baseURL = server;
		assertFalse(result.isAlive());
		idle();
		assertFalse(main.isFinishing());
		// Nothing was ever stored, so the ticket is null rather than an empty string.
		assertNull(Utils.takeTicket(app, "ticket"));

		// a host app that declares no meta-data
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		// Passes as long as the tourist button does not throw when the host app's meta-data is
		// null.
		click(start(GameMainActivity.class), "touristBtn");
	}

	@Test
	public void registeredAccountSignsInAndRefusals() {
		GameMainActivity main = start(GameMainActivity.class);
		click(main, "RegBtn");
		RegActivity reg = opened(main, 0, RegActivity.class);
		// "secret1" has seven characters, which is over showForm's password limit of 5.
		fill(reg, "accountField", name, "passwdField", "secret1", "regBtn");
		assertEquals(Activity.RESULT_OK, answer(reg, main));
		// No tourist was signed in, so register.do got an empty ticket and keep stored the
		// server's account with no prefix.
		assertEquals(name, Utils.takeTicket(app, "account"));

		RegActivity again = start(RegActivity.class);
		fill(again, "accountField", name, "passwdField", "other12", "regBtn");
		// The server refuses the same name a second time; showForm's task never ends the screen on
		// a refusal, so RegActivity stays open with its request_refused toast.
		assertToast("request_refused", again);

		main = start(GameMainActivity.class);
		click(main, "LoginBtn");
		LoginActivity login = opened(main, 0, LoginActivity.class);
		fill(login, "accountField", "ab", "passwdField", "x", "signinBtn");
		assertToast("account_password_verify_fail", login);
		// Both a malformed pair and a wrong password end in the same account_password_verify_fail
		// toast, and the login screen stays open in both cases.
		fill(login, "accountField", name, "passwdField", "wrong12", "signinBtn");
		assertToast("account_password_verify_fail", login);
		fill(login, "accountField", name, "passwdField", "secret1", "signinBtn");
		assertEquals(Activity.RESULT_OK, answer(login, main));
		// BackendTask puts into the result intent the ticket it read from storage after the call.
		assertEquals(shadowOf(login).getResultIntent().getStringExtra("ticket"), Utils.takeTicket(app, "ticket"));
	}

	@Test
	public void touristIsBoundToAnAccountThatChangesItsPassword() throws Exception {
		TouristSignIn tourist = start(TouristSignIn.class);
		idle();
		// start already ran onCreate, which queued the task; idle runs onPostExecute, so the
		// result intent now holds the tourist's ticket.
		String touristTicket = shadowOf(tourist).getResultIntent().getStringExtra("ticket");

		LansavelShowMainActivity centre = start(LansavelShowMainActivity.class);
		click(centre, "TouristBindBtn");
		// 2137 is showBind's request code.
		RegActivity bind = opened(centre, 2137, RegActivity.class);
		// With a tourist signed in, backendRegister sends the tourist's ticket, so the server
		// binds that tourist to the new account.
		fill(bind, "accountField", name, "passwdField", "secret1", "regBtn");
		assertEquals(Activity.RESULT_OK, answer(bind, centre));
		assertTrue(centre.isFinishing());
		// The stored account is now the registered name, without the tourist prefix.
		assertFalse(LansavelUtil.isTouristSignin(centre));
		// The old tourist ticket still opens the customer-service page, which now names the bound
		// account.
		assertTrue(get(csPage(touristTicket)).contains("Account " + name));

		centre = start(LansavelShowMainActivity.class);
		click(centre, "ModifyPasswordBtn");
		ModifyPasswordActivity modify = opened(centre, 0, ModifyPasswordActivity.class);
		fill(modify, "oldPasswdField", "wrong12", "newPasswdField", "secret2", "modifyBtn");
		// modifyPassword.do refuses a wrong old password, and ModifyPasswordActivity uses
		// account_password_verify_fail as its refusal toast.
		assertToast("account_password_verify_fail", modify);
		fill(modify, "oldPasswdField", "secret1", "newPasswdField", "secret2", "modifyBtn");
		assertEquals(Activity.RESULT_OK, answer(modify, centre));
		assertEquals(Activity.RESULT_OK, shadowOf(centre).getResultCode());
		// markLogout stores an empty ticket, not a null one.
		assertEquals("", Utils.takeTicket(app, "ticket"));
		// The old password no longer signs in, so backendSignin returns null for it and a ticket
		// for the new password.
		assertNull(LansavelUtil.backendSignin(centre, name, "secret1"));
		assertTrue(LansavelUtil.backendSignin(centre, name, "secret2").length() > 5);
	}

	@Test
	public void customerServicePageNeedsAKnownTicket() throws Exception {
		start(MainActivity.class);
		start(TouristSignIn.class);
		idle();
		String ticket = Utils.takeTicket(app, "ticket");
		// The ticket and servercode extras are the values the page puts into the csPage URL.
		CSPageActivity page = Robolectric.buildActivity(CSPageActivity.class, new Intent(app, CSPageActivity.class)
				.putExtra("ticket", ticket).putExtra("servercode", "s1")).setup().get();
		idle();
		// Robolectric records the URL the WebView was asked to load instead of fetching it.
		String url = shadowOf((WebView) view(page, "webView")).getLastLoadedUrl();
		assertEquals(csPage(ticket), url);
		assertTrue(get(url).contains("<h1>Customer service</h1>"));
		// The server answers HTTP 403 to a ticket it does not know.
		assertEquals(403, ((HttpURLConnection) new URL(csPage("unknown")).openConnection()).getResponseCode());

		// With no ticket extra, the page toasts login_at_first, cancels and finishes.
		page = start(CSPageActivity.class);
		idle();
		assertEquals(GameResource.getStringResourceByName(app, "login_at_first"), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}

	@Test
	public void offlineButtonsSayNoNetworking() {
		// A null active network makes Utils.isNetworkConnected return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity demo = start(MainActivity.class);
		for (String button : new String[] { "loginbtn", "touristBind", "purchasebtn", "logoutbtn" }) {
			// Resetting keeps a toast from an earlier button from satisfying this button's
			// assertion.
			ShadowToast.reset();
			click(demo, button);
			assertEquals("No Networking！", ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(demo).getNextStartedActivityForResult());
		GameMainActivity main = start(GameMainActivity.class);
		click(main, "touristBtn");
		// GameMainActivity toasts the no_networking resource, while the demo shows a literal text.
		assertToast("no_networking", main);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	private static void idle() {
		// Runs everything queued on the paused main looper, including the onPostExecute calls of
		// AsyncTasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T start(Class<T> type) {
		// setup carries the activity through create, start, resume and visible, so its views and
		// click listeners exist.
		return Robolectric.buildActivity(type).setup().get();
	}

	private static android.view.View view(Activity activity, String id) {
		// Looks up ids by name, the same way the SDK does, so no generated R class is needed.
		return activity.findViewById(GameResource.getIdByName(activity, "id", id));
	}

	private static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	private static void click(Activity activity, String id) {
		view(activity, id).performClick();
		idle();
	}

	private static void fill(Activity activity, String first, String firstText, String second, String secondText, String button) {
		((TextView) view(activity, first)).setText(firstText);
		((TextView) view(activity, second)).setText(secondText);
		// click also idles, so any task that the button started has already finished.
		click(activity, button);
	}

	private static void assertToast(String name, Activity stays) {
		assertEquals(GameResource.getStringResourceByName(stays, name), ShadowToast.getTextOfLatestToast());
		// A refusal must leave the screen open, so a matching toast alone does not pass.
		assertFalse(stays.isFinishing());
	}

	/** The screen the activity started for requestCode, running. */
	private static <T extends Activity> T opened(Activity activity, int requestCode, Class<T> type) {
		// Each call takes one recorded intent off the queue, so calls must follow the order in
		// which the screens were started.
		IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		// The screen is built from the recorded intent itself, so its extras arrive as sent.
		T screen = Robolectric.buildActivity(type, next.intent).setup().get();
		idle();
		return screen;
	}

	/** Hands the finished screen's result to the activity that started it; its result code. */
	private static int answer(Activity done, Activity caller) {
		// The first idle settles the finishing screen.
		idle();
		assertTrue(done.isFinishing());
		int code = shadowOf(done).getResultCode();
		// receiveResult calls the caller's onActivityResult with the original intent and the
		// result, and the idle after it runs whatever that call posts.
		shadowOf(caller).receiveResult(done.getIntent(), code, shadowOf(done).getResultIntent());
		idle();
		return code;
	}

	private String csPage(String ticket) {
		// Must equal, character for character, the URL that CSPageActivity loads, including the
		// order of the query parameters.
		return Utils.baseURL + "/SDK/csPage.do?clientID=YOUR_APP_ID&token=YOUR_APP_KEY&ticket=" + ticket + "&servercode=s1";
	}

	private static String get(String url) throws Exception {
		// The \A delimiter makes the whole body a single token.
		return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
