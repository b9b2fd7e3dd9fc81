/*
 * An Android activity that shows a login form, sends the username and password as query parameters
 * in an HTTP GET to a configurable server, and on an accepted reply switches its layout to a chat
 * screen. In chat mode the same click handler sends the typed text to the server. Each reply is
 * spoken with text-to-speech and added to a list that can be tapped to hear an entry again. The
 * logined flag is the shared switch: onClick and query read it to choose between the login and
 * chat paths, and only the success callback sets it. Saved credentials and the server address are
 * read from private shared preferences at startup.
 */
package com.evsano.csiecv5;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private static final String PREFS = "prefs";
    private static final String PREF_NAME = "name";
    private static final String PREF_PASSWORD = "password";
    private static final String PREF_SERVER = "server";

    SharedPreferences mSharedPreferences;

    TextToSpeech mTextToSpeech;
    Button mainButton, enterButton;
    ProgressDialog mDialog;
    EditText userName, pwd;
    ShareActionProvider mShareActionProvider;

    ListView mainListView;

    /**
     * Raw list behind the chat adapter, holding "You said:" and "Robot said:" lines in the order
     * they were added; it is only displayed once the chat layout is set.
     */
    ArrayList mNameList = new ArrayList();

    ArrayAdapter mArrayAdapter ;

    MainActivity parent ;

    String user, password ;

    /**
     * Stays false until the server answers a login with anything other than login_false, and
     * nothing in this class sets it back.
     */
    boolean logined = false;
    /**
     * Ends in "?" so callers append query parameters directly; onCreate replaces it with the
     * stored server preference when one exists.
     */
    private String QUERY_URL = "http://203.0.113.10:4700/?";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        parent = this;

        // The engine initialises asynchronously, so the UK locale is applied inside the callback,
        // and only when status is not ERROR.
        mTextToSpeech =new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR){
                    mTextToSpeech.setLanguage(Locale.UK);
                }
            }
        });

        mainButton = (Button) findViewById(R.id.main_button);
        mainButton.setOnClickListener(this);

        userName = (EditText) findViewById(R.id.username);
        pwd = (EditText) findViewById(R.id.password);

        // Must run after userName and pwd are bound because it fills them, and before the next
        // line because it is what assigns mSharedPreferences.
        RetrieveUserName();
        QUERY_URL = mSharedPreferences.getString(PREF_SERVER, QUERY_URL);

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Login");
        mDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v)
    {
        // Chat branch: the message is sent with the username captured at login, and the echo line
        // is added to the list at once, before the server replies.
        if (logined) {
            EditText input = (EditText) findViewById(R.id.input);
            String inputStr = input.getText().toString();

            query(QUERY_URL + "password=aaa&username=" + Uri.encode(user) + "&text=" + Uri.encode(inputStr));

            input.setText("");

            mNameList.add("You said: " + inputStr);
            mArrayAdapter.notifyDataSetChanged();
        } else {
            // Kept in fields so the success callback can save them when the remember box is
            // checked.
            user = userName.getText().toString();
            password = pwd.getText().toString();

            query(QUERY_URL + "type=login&username=" + Uri.encode(user) + "&password="+Uri.encode(password));
        }
    }

    /**
     * Creates a new client for every request and shows a non-cancelable dialog that only the
     * success or failure callback dismisses, so the screen stays blocked until one of them runs.
     */
    private void query(String urlString)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        if (logined)
            mDialog.setMessage("sending your input, please wait......");
        else
            mDialog.setMessage(" Logining, please wait......");
        mDialog.show();
        client.get(urlString, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(String resp) {
                mDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        "Success!",
                        Toast.LENGTH_LONG).show();
                Log.d("evsano response:", resp);

                if (!logined){

                    // Only the exact reply login_false means rejection, and it is replaced by a
                    // readable message; any other reply is taken as a successful login.
                    if (resp.equals("login_false"))
                        resp = "The username and/or password do not match, please input them again. If you have not registered, please go to the website http://www.robotchat.example";
                    else {
                        CheckBox remember = (CheckBox) findViewById(R.id.remember);
                        if (remember.isChecked()) {
                            SharedPreferences.Editor e = mSharedPreferences.edit();
                            e.putString(PREF_NAME, user); // 이름과 비밀번호 저장
                            e.putString(PREF_PASSWORD, password);
                            e.commit(); // 파일에 최종 반영함
                        }


                        // Replacing the content view drops the login widgets, so the list and
                        // enter button are looked up again from the chat layout.
                        setContentView(R.layout.chat);
                        logined = true;
                        mainListView = (ListView) findViewById(R.id.History);
                        // From here on mArrayAdapter is non-null, which the check below uses to
                        // tell chat mode from login mode: after a rejected login the adapter is
                        // still null, so the reply appears as a toast instead of a list entry.
                        mArrayAdapter = new ArrayAdapter(parent, android.R.layout.simple_list_item_1, mNameList);
                        mainListView.setAdapter(mArrayAdapter);
                        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                mTextToSpeech.speak((String) mainListView.getItemAtPosition(position),TextToSpeech.QUEUE_FLUSH, null, "1");
                            }
                        });
                        enterButton = (Button) findViewById(R.id.enter_button);
                        // parent is this activity, so the enter button reaches onClick, which now
                        // takes the chat branch because logined was set above.
                        enterButton.setOnClickListener(parent);
                    }
                    }

                mTextToSpeech.speak(resp, TextToSpeech.QUEUE_FLUSH, null, "1");

                // The chat list only exists after a successful login
                if (mArrayAdapter != null) {
                    // mNameList 변수는 문자열의 리스트를 저장합니다.
                    mNameList.add("Robot said: "+resp);

                    mArrayAdapter.notifyDataSetChanged();
                    // The last index is count minus one, so this scrolls the list to the newest
                    // reply.
                    mainListView.setSelection(mArrayAdapter.getCount() - 1);
                } else {
                    Toast.makeText(getApplicationContext(), resp, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(String responseBody, Throwable throwable) {
                mDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        "Error: "+throwable.getMessage(),
                        Toast.LENGTH_LONG).show();
                // String.valueOf turns a null message into the text "null" before it is logged.
                Log.e("omg android", String.valueOf(throwable.getMessage()));
            }
        });
    }

    /**
     * Also initialises mSharedPreferences for onCreate and the success callback. An empty stored
     * name means nothing was saved, and the fields are left blank.
     */
    public void RetrieveUserName() {
        mSharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        String name = mSharedPreferences.getString(PREF_NAME, "");
        String password = mSharedPreferences.getString(PREF_PASSWORD, "");
        if (name.length() > 0) {
            Toast.makeText(this, "Welcome back, " + name + "!", Toast.LENGTH_LONG).show();
            userName.setText(name);
            pwd.setText(password);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.share));
        setShareIntent();
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Releases the text-to-speech engine before the activity is torn down.
        mTextToSpeech.shutdown();
        super.onDestroy();
    }

    private void setShareIntent()
    {
        if (mShareActionProvider != null)
        {
            // Only a subject extra is attached; the intent carries no body text.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Development");
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Looks up the entry at the tapped position in mNameList, speaks it, and shows the same text
     * in the progress dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        mTextToSpeech.speak((String) mNameList.get(position), TextToSpeech.QUEUE_FLUSH, null, "1");
        mDialog.setMessage( (String) mNameList.get(position));
        mDialog.show();
    }
}
