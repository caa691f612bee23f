/*
 * Signs a user in against the accounts login endpoint and, on success, stores the session and
 * moves on to FeedStories. onCreate skips the form when SessionManager already holds a user name.
 * Otherwise a tap starts a LoginTask with the trimmed user name and the untrimmed password. The
 * task makes the network call off the main thread and returns null or a message, which
 * onPostExecute turns into openFeed or a toast. The task reads the session field, which onCreate
 * sets, so it can only start after onCreate.
 */
package caldanor.storysaver.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import caldanor.storysaver.session.SessionManager;
import caldanor.storysaver.session.network.ApiConstants;

import com.instastor.R;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in, the launcher screen. A signed-in user goes straight on to FeedStories.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    // Posts the credentials; returns null once signed in, else the message to show
    private class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... credentials) {
            // credentials[0] is the user name and credentials[1] the password, in the order
            // onClick passes them.
            Request request = new Request.Builder()
                    .url("https://i.instagram.com/api/v1/accounts/login/")
                    .header("User-Agent", ApiConstants.USER_AGENT)
                    .post(new FormBody.Builder()
                            .add("username", credentials[0])
                            .add("password", credentials[1])
                            .build())
                    .build();
            // try-with-resources closes the response on every path, including the JSON failures
            // caught below.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                // Any status other than "ok" counts as failure, including a missing one, which
                // optString turns into "". The server's message is shown, or a fixed text when it
                // has none.
                if (!jsonObject.optString("status").equals("ok")) {
                    return jsonObject.optString("message", "Sign in failed");
                }
                // Only each cookie's "name=value" is kept; ApiClient sends them back as they are.
                HashSet<String> cookies = new HashSet<String>();
                for (String header : response.headers("Set-Cookie")) {
                    // For "sessionid=abc; Path=/; HttpOnly" the split keeps "sessionid=abc"; equal
                    // pairs collapse into one entry in the set.
                    cookies.add(header.split(";")[0]);
                }
                JSONObject user = jsonObject.getJSONObject("logged_in_user");
                // The session is committed here on the background thread, before onPostExecute
                // opens FeedStories, so the next screen can read it.
                session.createLoginSession(user.getString("username"), user.getString("profile_pic_url"), cookies);
                return null;
            } catch (IOException e) {
                // Covers a failed connection as well as a failed body read.
                return "Please Connect Internet...";
            } catch (JSONException e) {
                return "Sign in failed";
            }
        }

        @Override
        protected void onPostExecute(String message) {
            if (message == null) {
                openFeed();
            } else {
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private SessionManager session;
    private EditText usernameField;
    private EditText passwordField;

    private void openFeed() {
        startActivity(new Intent(this, FeedStories.class));
        // Finishing removes sign-in from the back stack, so Back from the feed does not return
        // here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        if (session.isLoggedIn()) {
            openFeed();
            // Returning before setContentView leaves the field views unset; the activity is
            // already finishing, so no click can reach onClick.
            return;
        }
        setContentView(R.layout.activity_login);
        usernameField = (EditText) findViewById(R.id.et_username);
        passwordField = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        new LoginTask().execute(usernameField.getText().toString().trim(), passwordField.getText().toString());
    }
}
