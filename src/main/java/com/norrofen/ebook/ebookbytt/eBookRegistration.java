/*
 * Runs a two-step sign-up screen: the user submits name, mobile number and email, then types the
 * verification code sent to them. Each button's click listener checks its fields locally and only
 * then calls CallAPIRegister or CallAPIVerifyNLogin. Those methods build a GET URL from the shared
 * APIUrl prefix with Operation set to 0 or 1, and queue it on one lazily created Volley
 * RequestQueue. Replies are parsed as JSON with a status field, where status 0 shows the server's
 * error text. A successful verification stores the returned user id through DBHelper, and
 * PostAPIVerifyNLogin then replaces this screen with myEbooks.
 */
package com.norrofen.ebook.ebookbytt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class eBookRegistration extends Activity {
    /**
     * The activity itself, kept in a field so the anonymous listeners can use it for Toasts,
     * Intents and the request queue.
     */
    final Context context = this;
    /**
     * APIUrlM holds the host from resources, and APIUrl is the full call prefix ending in
     * "Operation=", so each caller appends only the operation digit and its own parameters.
     */
    String APIUrl,APIUrlM;
    /**
     * Holds the most recently parsed response and is overwritten by every callback.
     */
    JSONObject objJSON;
    EditText txtName,txtMobileNo,txtEmail,txtVerificationCode;
    Button btnRegisterInfo,btnVerifyNSignIn;
    TextView tvRegText;
    DBHelper dbHelper;
    /**
     * Null until the first API call creates it, then reused by both calls.
     */
    RequestQueue queue;
    /**
     * Values used: 0 before any call, 1 while a request is being built or is in flight, 2 on
     * success and 3 on failure; onResponse reads it right after setting it to decide the follow-up
     * step.
     */
    int APICallStatus=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_book_registration);
        APIUrlM=getResources().getString(R.string.api_url);
        // The app_secret resource string is sent as the callFrom value on every call made from
        // this screen.
        APIUrl="https://" + APIUrlM + "/call?callFrom=" + getResources().getString(R.string.app_secret) + "&CallMethod=RegisterUserJSON&Operation=";
        dbHelper=new DBHelper(this);
        ImageButton imgAdd=(ImageButton)findViewById(R.id.imgAdd);
        // The layout's add button has no role on this screen, so it is hidden but still takes up
        // its space.
        imgAdd.setVisibility(View.INVISIBLE);
        txtName=(EditText)findViewById(R.id.txtName);
        txtMobileNo=(EditText)findViewById(R.id.txtMobileNo);
        txtEmail=(EditText)findViewById(R.id.txtEmail);
        txtVerificationCode=(EditText)findViewById(R.id.txtVerificationCode);
        btnRegisterInfo=(Button)findViewById(R.id.btnRegisterInfo);
        btnVerifyNSignIn=(Button)findViewById(R.id.btnVerifyNSignIn);
        tvRegText=(TextView)findViewById(R.id.tvRegText);
        btnRegisterInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, and the first one that fails shows its message both as
                // a Toast and in tvRegText; the request is sent only when every check passes.
                if(txtName.getText().toString().isEmpty())
                {
                    Toast.makeText(context,"Please enter a name",Toast.LENGTH_LONG).show();
                    tvRegText.setText("Please enter a name");
                }
                else if(txtMobileNo.getText().toString().isEmpty())
                {
                    Toast.makeText(context,"Please enter a mobile no",Toast.LENGTH_LONG).show();
                    tvRegText.setText("Please enter a mobile no");
                }
                else if((!ValidateIt.isValidMobile(txtMobileNo.getText().toString())) || (txtMobileNo.getText().toString().length()!=10))
                {
                    Toast.makeText(context,"Please enter a valid mobile no",Toast.LENGTH_LONG).show();
                    tvRegText.setText("Please enter a valid mobile no");
                }
                else if(txtEmail.getText().toString().isEmpty())
                {
                    Toast.makeText(context,"Please enter a email",Toast.LENGTH_LONG).show();
                    tvRegText.setText("Please enter a email");
                }
                else if(!ValidateIt.isValidMail(txtEmail.getText().toString()))
                {
                    Toast.makeText(context,"Please enter a valid email",Toast.LENGTH_LONG).show();
                    tvRegText.setText("Please enter a valid email");
                }
                else
                {
                    CallAPIRegister();
                }
            }
        });
        btnVerifyNSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only checks that a code was entered; whether it is correct is decided by
                // the server.
                if(txtVerificationCode.getText().toString().isEmpty())
                {
                    Toast.makeText(context,"Please enter a verification code",Toast.LENGTH_LONG).show();
                    tvRegText.setText("Please enter a verification code");
                }
                else
                {
                    CallAPIVerifyNLogin();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so no items are added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void CallAPIRegister()
    {
        try {
            // If anything below throws before the request is queued, the outer catch only shows a
            // Toast and this value stays at 1.
            APICallStatus=1;
            String strName = URLEncoder.encode(txtName.getText().toString(),"utf-8");
            String strMobileNo = URLEncoder.encode(txtMobileNo.getText().toString(), "utf-8");
            String strEmailId = URLEncoder.encode(txtEmail.getText().toString(), "utf-8");
            if (queue == null) queue = Volley.newRequestQueue(context);
            // Operation=0 selects registration; for example, the URL ends in
            // "Operation=0&strName=Ann+Lee&strMobileNo=9876543210&strEmailId=a%40b.com".
            String url = APIUrl + "0&strName=" + strName + "&strMobileNo=" + strMobileNo + "&strEmailId=" + strEmailId;
            tvRegText.setText("Registering...");
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Volley delivers this callback on the main thread, so views can be
                        // updated here. A body that is not JSON, or has no int "status", throws
                        // and goes to the catch below.
                        objJSON=new JSONObject(response);
                        int CallStatus=objJSON.getInt("status");
                        // Status 0 means the server refused and sent an "error" text; any other
                        // value counts as success.
                        if (CallStatus==0)
                        {
                            Toast.makeText(context,objJSON.getString("error"),Toast.LENGTH_SHORT).show();
                            APICallStatus=3;
                            tvRegText.setText(objJSON.getString("error"));
                        }
                        else
                        {
                            APICallStatus=2;
                        }
                    } catch (JSONException e) {
                        Toast.makeText(context, "Error converting json: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        APICallStatus = 3;
                    }

                    // Success only tells the user to enter the code; the verify button drives the
                    // next step.
                    if (APICallStatus==2) {
                        String strMsg="Registration done.. please verify by entering the verification code sent to you by SMS or email";
                        Toast.makeText(context,strMsg, Toast.LENGTH_SHORT).show();
                        tvRegText.setText(strMsg);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures, timeouts and HTTP error statuses all arrive here instead
                    // of in onResponse.
                    Toast.makeText(context, "Error making api call: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    tvRegText.setText("Error making api call: " + error.getMessage());
                    APICallStatus=3;
                }
            }
            );
            // Gives each attempt a 50000 ms timeout with a retry count of 0, and retry rethrows
            // the error, so Volley gives up after the first failure.
            stringRequest.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 50000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 0;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    // No retries: hand the error straight to the error listener
                    throw error;
                }
            });

            // Add the request to the RequestQueue.
            queue.add(stringRequest);

        }
        catch(Exception ex)
        {
            // Catches an encoding failure from URLEncoder or any exception while building or
            // queuing the request; the status text is not updated here.
            Toast.makeText(context, "Error making api call2: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    void CallAPIVerifyNLogin()
    {
        try {
            APICallStatus=1;
            // Only the code is sent; the name, mobile number and email are not sent again with it.
            String strVCode = URLEncoder.encode(txtVerificationCode.getText().toString(),"utf-8");
            if (queue == null) queue = Volley.newRequestQueue(context);
            // Operation=1 selects verification, on the same endpoint prefix as registration.
            String url = APIUrl + "1&strVCode=" + strVCode;
            tvRegText.setText("Verifying code...");
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        objJSON=new JSONObject(response);
                        int CallStatus=objJSON.getInt("status");
                        if (CallStatus==0)
                        {
                            Toast.makeText(context,objJSON.getString("error"),Toast.LENGTH_SHORT).show();
                            APICallStatus=3;
                            tvRegText.setText(objJSON.getString("error"));
                        }
                        else
                        {
                            APICallStatus=2;
                            // Defaults to 0. If "Id" is missing or not an int, the inner catch
                            // keeps 0, and that 0 is still passed to insertLoginData.
                            int UserID=0;
                            try {
                                UserID = objJSON.getInt("Id");
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            // Runs before PostAPIVerifyNLogin, so the login row is written before
                            // myEbooks is started.
                            dbHelper.insertLoginData(UserID);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(context, "Error converting json: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        APICallStatus = 3;
                    }

                    if (APICallStatus==2) {
                        PostAPIVerifyNLogin();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "Error making api call: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    tvRegText.setText("Error making api call: " + error.getMessage());
                    APICallStatus=3;
                }
            }
            );
            // Same single-attempt, 50000 ms policy as the registration request.
            stringRequest.setRetryPolicy(new RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 50000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 0;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    // No retries: hand the error straight to the error listener
                    throw error;
                }
            });

            // Add the request to the RequestQueue.
            queue.add(stringRequest);

        }
        catch(Exception ex)
        {
            Toast.makeText(context, "Error making api call2: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    void PostAPIVerifyNLogin()
    {
        try {
            tvRegText.setText("Code verified... logging in...");
            // Calling finish after startActivity removes this screen from the back stack, so
            // pressing Back in myEbooks does not return here.
            Intent intent=new Intent(context,myEbooks.class);
            startActivity(intent);
            finish();
        }
        catch(Exception ex)
        {
            // For example, an ActivityNotFoundException from startActivity ends up here, and the
            // user stays on this screen.
            Toast.makeText(context,"Error opening myEbooks: " + ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }
}
